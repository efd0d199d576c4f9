package org.norretro.example

import org.objectweb.asm.ClassReader
import org.objectweb.asm.ClassVisitor
import org.objectweb.asm.MethodVisitor
import org.objectweb.asm.Opcodes

import javax.tools.ToolProvider

/**
 * Test helper: compiles Java sources with javax.tools, and reads the methods and calls of a class
 * with ASM.
 */
class TestClasses {

    static final String OLD_CALL = '184 android/util/Log.d(Ljava/lang/String;Ljava/lang/String;)I'
    static final String NEW_CALL = '184 com/rkcloud/RkLog.d(Ljava/lang/String;Ljava/lang/String;)I'

    /** Compiles the sources, keyed by their paths, into dir/classes and returns that folder. */
    static File compile(File dir, Map<String, String> sources) {
        File classes = new File(dir, 'classes')
        classes.mkdirs()
        List<File> files = sources.collect { path, code ->
            File file = new File(dir, "src/$path")
            file.parentFile.mkdirs()
            file.text = code
            file
        }
        def compiler = ToolProvider.systemJavaCompiler
        def fileManager = compiler.getStandardFileManager(null, null, null)
        assert compiler.getTask(null, fileManager, null, ['-d', classes.path], null,
                fileManager.getJavaFileObjectsFromFiles(files)).call()
        classes
    }

    /**
     * The methods of a class, as "access namedescriptor", each with its calls as
     * "opcode owner.namedescriptor", calls to constructors left out.
     */
    static Map<String, List<String>> methods(byte[] bytes) {
        Map<String, List<String>> methods = [:]
        new ClassReader(bytes).accept(new ClassVisitor(Opcodes.ASM9) {
            @Override
            MethodVisitor visitMethod(int access, String name, String descriptor, String signature, String[] exceptions) {
                List<String> calls = methods["$access $name$descriptor".toString()] = []
                new MethodVisitor(Opcodes.ASM9) {
                    @Override
                    void visitMethodInsn(int opcode, String owner, String called, String calledDescriptor, boolean isInterface) {
                        if (called != '<init>') calls << "$opcode $owner.$called$calledDescriptor".toString()
                    }
                }
            }
        }, 0)
        methods
    }

    /** The calls of all the methods of a class. */
    static List<String> calls(byte[] bytes) {
        methods(bytes).values().flatten() as List<String>
    }
}
