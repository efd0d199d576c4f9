/*
 * Builds one set of classes and runs the example's transform once, on them as a directory and as a
 * jar. In the directory only com.rkcloud classes other than RkLog get the new call. In the jar
 * every class but R, R$string, BuildConfig and both RkLog classes loses the old call. It also
 * checks the copied entries, the output jar's name, and that unmatched code passes through
 * unchanged.
 */
package org.norretro.plugin

import com.android.build.api.transform.TransformInput
import com.android.build.gradle.internal.pipeline.IntermediateFolderUtils
import com.android.build.gradle.internal.pipeline.TransformManager
import org.apache.commons.codec.digest.DigestUtils
import org.junit.BeforeClass
import org.junit.ClassRule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.norretro.example.ReplaceMethodExample

import java.util.jar.JarEntry
import java.util.jar.JarFile
import java.util.jar.JarOutputStream

import static org.norretro.example.TestClasses.*

/**
 * Runs the transform once, as the example runs it, on a class directory and on a jar of the same
 * classes, and checks each case on the output.
 */
class ReplaceMethodTransformTest {

    // A static method whose only call is Log.d(String, String), so a class holding just this gives
    // calls() equal to [OLD_CALL] until rewritten.
    static final String CALL_OLD = 'static int f() { return android.util.Log.d("t", "m"); }'
    // Jar entries that must keep OLD_CALL; RkLog appears both in the default package and under
    // com/rkcloud.
    static final List<String> JAR_KEPT = ['R.class', 'R$string.class', 'BuildConfig.class', 'RkLog.class', 'com/rkcloud/RkLog.class']

    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder()
    static File classes, module
    static TransformInput output

    @BeforeClass
    static void runTheTransform() {
        // Unmatched calls Log.d with another descriptor, Log.e and other.Log.d, each differing
        // from the old method in one part, and adds an abstract and a native method that have no
        // code.
        classes = compile(tmp.root, [
                'android/util/Log.java'    : 'package android.util; public class Log { public static int d(String t, String m) { return 0; } public static int d(String m) { return 0; } public static int e(String t, String m) { return 0; } }',
                'other/Log.java'           : 'package other; public class Log { public static int d(String t, String m) { return 0; } }',
                'com/rkcloud/RkLog.java'   : "package com.rkcloud; public class RkLog { $CALL_OLD }",
                'com/rkcloud/Main.java'    : "package com.rkcloud; class Main { $CALL_OLD }",
                'other/Other.java'         : "package other; class Other { $CALL_OLD }",
                'com/rkcloud/Unmatched.java': 'package com.rkcloud; abstract class Unmatched { abstract void a(); native void n(); ' +
                        'void f() { android.util.Log.d("m"); android.util.Log.e("t", "m"); other.Log.d("t", "m"); } }',
                'R.java'                   : "public class R { $CALL_OLD public static class string { $CALL_OLD } }",
                'BuildConfig.java'         : "public class BuildConfig { $CALL_OLD }",
                'RkLog.java'               : "public class RkLog { $CALL_OLD }"])
        File jar = new File(tmp.root, 'lib.jar')
        new JarOutputStream(jar.newOutputStream()).withCloseable { out ->
            classes.eachFileRecurse { file ->
                if (file.file) {
                    // Entry names are paths relative to the class folder, so the jar mirrors the
                    // package layout of the directory.
                    out.putNextEntry(new JarEntry(classes.toPath().relativize(file.toPath()).toString()))
                    out.write(file.bytes)
                }
            }
            out.putNextEntry(new JarEntry('assets/notes.txt'))
            out.write('kept'.bytes)
        }
        module = tmp.newFolder('module')
        File script = new File(module, 'build.gradle')
        script.text = new File('example/build.gradle').text
        // One directory and one jar go through a single run, so each output list has a single
        // entry, read at index 0 below.
        output = ReplaceMethodExample.run(script, [classes, jar], tmp.newFolder('out'))
    }

    static byte[] outputClass(String path) {
        new File(output.directoryInputs[0].file, path).bytes
    }

    static JarFile outputJar() {
        new JarFile(output.jarInputs[0].file)
    }

    @Test
    void aDirectoryClassUnderComRkcloudCallsTheNewMethod() {
        assert calls(outputClass('com/rkcloud/Main.class')) == [NEW_CALL]
    }

    // other/Other keeps its call here but loses it in the jar test, so the directory and jar cases
    // select classes differently.
    @Test
    void aDirectoryKeepsTheCallsOfRkLogAndOfClassesOutsideComRkcloud() {
        assert calls(outputClass('com/rkcloud/RkLog.class')) == [OLD_CALL]
        assert calls(outputClass('other/Other.class')) == [OLD_CALL]
    }

    @Test
    void aJarHasEveryClassRewrittenButRBuildConfigAndRkLog() {
        outputJar().withCloseable { jar ->
            def entries = jar.entries().toList().findAll { it.name.endsWith('.class') }
            assert entries*.name.containsAll(JAR_KEPT + ['com/rkcloud/Main.class', 'other/Other.class'])
            entries.each { entry ->
                List<String> calls = calls(jar.getInputStream(entry).bytes)
                // The Log stubs and Unmatched hold no OLD_CALL, so the negative check passes for
                // them whether or not they are touched.
                if (entry.name in JAR_KEPT) assert calls == [OLD_CALL]
                else assert !(OLD_CALL in calls)
            }
        }
    }

    @Test
    void aJarCopiesItsOtherEntries() {
        outputJar().withCloseable { jar ->
            assert jar.getInputStream(jar.getEntry('assets/notes.txt')).text == 'kept'
        }
    }

    @Test
    void aJarGoesToTheLocationNamedByItsNameAndTheMd5OfItsPath() {
        // Reads back the input stream that run laid out in the module's build folder, to get the
        // path the transform saw for the jar.
        File input = new IntermediateFolderUtils(new File(module, 'build/replace-method-in'),
                TransformManager.CONTENT_CLASS, TransformManager.PROJECT_ONLY)
                .computeNonIncrementalInputFromFolder().jarInputs[0].file
        // The expected name is 'lib' followed by the hex MD5 of that absolute path.
        assert output.jarInputs*.name == ['lib' + DigestUtils.md5Hex(input.absolutePath)]
        assert output.jarInputs[0].file.file
    }

    @Test
    void nonMatchingCallsAndAbstractAndNativeMethodsComeThroughUnchanged() {
        byte[] before = new File(classes, 'com/rkcloud/Unmatched.class').bytes
        byte[] after = outputClass('com/rkcloud/Unmatched.class')
        // Three calls remain, none rewritten or dropped, and the method map, access flags
        // included, matches the input's.
        assert calls(after).size() == 3
        assert methods(after) == methods(before)
    }
}
