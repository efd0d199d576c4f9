/*
 * Build-time transform that rewrites method calls in the project's own classes, from directories
 * and jars, using the old and new pair built from the replaceConfig extension. transform clears
 * earlier outputs, then hands each directory input to handleDirectoryInput and each jar input to
 * handleJarInput. Both run each selected class once per pair through a ClassReader,
 * MethodReplaceClassVisitor and ClassWriter chain. Directory classes are rewritten in place and
 * the whole directory is then copied to its output location. Jar entries are written into a
 * temporary jar that is then copied to its output location.
 */
package org.norretro.plugin

import com.android.build.api.transform.DirectoryInput
import com.android.build.api.transform.Format
import com.android.build.api.transform.JarInput
import com.android.build.api.transform.QualifiedContent
import com.android.build.api.transform.Transform
import com.android.build.api.transform.TransformInvocation
import com.android.build.api.transform.TransformOutputProvider
import com.android.build.gradle.internal.pipeline.TransformManager
import com.android.utils.FileUtils
import org.apache.commons.codec.digest.DigestUtils
import org.apache.commons.io.IOUtils
import org.gradle.api.Project
import org.norretro.config.ReplaceConfig
import org.objectweb.asm.ClassReader
import org.objectweb.asm.ClassWriter
import org.objectweb.asm.Opcodes
import java.io.File
import java.io.FileOutputStream
import java.util.ArrayList
import java.util.jar.JarFile
import java.util.jar.JarOutputStream
import java.util.zip.ZipEntry

class ReplaceMethodTransform(private val project: Project) : Transform() {
    /**
     * ASM API level handed to both visitors of every pass.
     */
    var api = Opcodes.ASM6

    /**
     * Looked up on each access, so the values are those the build script has set by the time the
     * transform runs.
     */
    private val config get() = project.extensions.getByType(ReplaceConfig::class.java)

    /**
     * The (old, new) pairs of the build script's replaceConfig, read when the transform runs.
     */
    val listMethod: List<Pair<MethodBean, MethodBean>>
        get() = config.pairExt.run {
            // The old bean keeps the default INVOKESTATIC opcode, which has no effect because
            // matching ignores the opcode.
            listOf(
                MethodBean(
                    owner = methodOldExt.owner, name = methodOldExt.name,
                    descriptor = methodOldExt.descriptor, isInterface = methodOldExt.isInterface
                ) to MethodBean(
                    methodNewExt.opcode, methodNewExt.owner, methodNewExt.name,
                    methodNewExt.descriptor, methodNewExt.isInterface
                )
            )
        }

    override fun getName(): String {
        return "ReplaceMethodTransform"
    }

    override fun getInputTypes(): MutableSet<QualifiedContent.ContentType> {
        return TransformManager.CONTENT_CLASS
    }

    /**
     * Only the current project's own classes reach this transform.
     */
    override fun getScopes(): MutableSet<in QualifiedContent.Scope> {
        return TransformManager.PROJECT_ONLY
    }

    /**
     * Without incremental runs every invocation receives all inputs, which is why transform
     * deletes all previous outputs first.
     */
    override fun isIncremental(): Boolean {
        return false
    }

    override fun transform(transformInvocation: TransformInvocation?) {
        super.transform(transformInvocation)
        println("-------------------------------$name start---------------------------- $config")
        val start = System.currentTimeMillis()
        // With a null invocation this stays null and the input loop below does nothing.
        val transformOutputProvider = transformInvocation?.outputProvider?.also {
            it.deleteAll()
        }
        transformInvocation?.inputs?.forEach { transformInput ->
            // 对目录下的class文件进行操作
            transformInput.directoryInputs?.forEach { directoryInput ->
                // 操作类文件
                handleDirectoryInput(directoryInput, transformOutputProvider)
            }
            // 对jar里的class文件进行操作
            transformInput.jarInputs?.forEach { jarInput ->
                // 操作类文件
                handleJarInput(jarInput, transformOutputProvider)
            }
        }
        // Whole seconds by integer division, e.g. 1999 ms prints as 1 s.
        val cost = (System.currentTimeMillis() - start) / 1000
        println("-------------------------------$name end----------------------------")
        println(" ReplaceMethodTransform cost $cost s")
    }

    /**
     * @descriptation 对源码文件进行操作
     */
    private fun handleDirectoryInput(
        dir: DirectoryInput,
        outputProvider: TransformOutputProvider?
    ) {
        if (dir.file.isDirectory) {
            // Only files accepted by needHandle(File) are collected, so the filter below repeats
            // the same check.
            dir.file.eachFileRecurse().forEach {
                if (needHandle(it)){
                    // The file is read again from disk on each pass. With several pairs, each pass
                    // therefore works on the previous pass's output, and the last write holds
                    // every replacement.
                    listMethod.forEach {pair ->
                        val classReader = ClassReader(it.readBytes())
                        // 操作的class文件
                        val classWriter = ClassWriter(classReader, ClassWriter.COMPUTE_MAXS)
                        // COMPUTE_MAXS on the writer has ASM recompute each method's maximum stack
                        // and local sizes after the edits.
                        val classVisitor =
                            MethodReplaceClassVisitor(api, classWriter, pair.first, pair.second)
                        // SKIP_DEBUG drops line numbers, local variable tables and source file
                        // attributes while reading, so the rewritten class carries none of them.
                        val flags =
                            ClassReader.SKIP_FRAMES or ClassReader.SKIP_DEBUG
                        classReader.accept(classVisitor, flags)
                        it.outputStream().use { fos ->
                            fos.write(classWriter.toByteArray())
                        }
                    }
                }

            }
        }
        // 获取输出地址
        val dest = outputProvider?.getContentLocation(
            dir.name,
            dir.contentTypes,
            dir.scopes,
            Format.DIRECTORY
        )
        // 将input的目录复制到output执行目录
        FileUtils.copyDirectory(dir.file, dest)
    }


    /**
     * @descriptation 对class文件进行操作
     */
    private fun handleJarInput(jar: JarInput, outputProvider: TransformOutputProvider?) {
        var jarName = jar.name
        // Appended to the output name so that two jars with the same name in different folders,
        // e.g. two classes.jar files, get different output locations.
        val md5Name = DigestUtils.md5Hex(jar.file.absolutePath)
        // e.g. "lib.jar" becomes "lib" before the digest is appended.
        if (jarName.endsWith(".jar")) {
            jarName = jarName.substring(0, jarName.length - 4)
        }
        val jarFile = JarFile(jar.file)
        val enumeration = jarFile.entries()
        // Fixed name beside the input jar, so a leftover from an earlier jar or run is removed
        // before writing, and the file is deleted again after copying.
        val tmpFile = File(jar.file.parent + File.separator + "classes_temp.jar")
        //避免上次的缓存被重复插入
        if (tmpFile.exists()) {
            tmpFile.delete()
        }
        JarOutputStream(FileOutputStream(tmpFile)).use { jarOutputStream ->
            while (enumeration.hasMoreElements()) {
                val jarEntry = enumeration.nextElement()
                val entryName = jarEntry.name
                // A new entry built from the name alone, so the source entry's timestamp and other
                // metadata are not carried over.
                val zipEntry = ZipEntry(entryName)
                jarFile.getInputStream(zipEntry).use { inputStream ->
                    var bytes = IOUtils.toByteArray(inputStream)
                    // Only the name filter applies here. Unlike directory inputs, there is no
                    // package-path check.
                    if (needHandle(entryName)) {
                        listMethod.forEach {pair ->
                            val classReader = ClassReader(bytes)
                            // 操作的class文件
                            val classWriter = ClassWriter(classReader, ClassWriter.COMPUTE_MAXS)
                            val classVisitor =
                                MethodReplaceClassVisitor(api, classWriter, pair.first, pair.second)
                            val parsingOptions = ClassReader.SKIP_DEBUG or ClassReader.SKIP_FRAMES
                            classReader.accept(classVisitor, parsingOptions)
                            // Keeps the latest result, so each pair is applied on top of the
                            // previous one.
                            bytes = classWriter.toByteArray()
                        }
                    }
                    //将jar包中的class文件复制到 Zip流也 也就是jarOutputStream流里。
                    jarOutputStream.putNextEntry(zipEntry)
                    // An excluded entry's bytes are written unchanged.
                    jarOutputStream.write(bytes)
                }
            }
            jarOutputStream.closeEntry()
        }
        jarFile.close()
        // 获取输出地址
        val dest = outputProvider?.getContentLocation(
            jarName + md5Name,
            jar.contentTypes, jar.scopes, Format.JAR
        )
        // 将包含修改的class文件的jar包复制到transform的输出目录
        FileUtils.copyFile(tmpFile, dest)
        tmpFile.delete()
    }

    /**
     * @descriptation 过滤class文件进行处理
     */
    private fun needHandle(name: String): Boolean {
        // Entry names include their package path, so the checks compare the class's own name.
        val className = name.substringAfterLast('/')
        // e.g. "com/x/R$id.class" yields "R$id.class" and is skipped, "com/x/Main.class" passes,
        // and a non-class entry such as a manifest fails the suffix test.
        return name.endsWith(".class") && !className.startsWith("R\$") &&
                // 这里可以过滤掉不需要的类，这里通过类名前缀过滤了R文件等
                "R.class" != className && "BuildConfig.class" != className &&
                "RkLog.class" != className
    }

    /**
     * @descriptation 过滤class文件进行处理
     */
    private fun needHandle(file: File): Boolean {
        // The fragment uses the platform's separator, as absolutePath does.
        return file.absolutePath.contains("com${File.separator}rkcloud") &&
                "RkLog.class" != file.name
    }

    /**
     * 递归收集目录下需要处理的文件
     */
    private fun File.eachFileRecurse(): List<File> {
        val list = ArrayList<File>()
        // A file is kept only if it passes needHandle, and a directory is searched recursively.
        if (isFile) {
            if (needHandle(this)) {
                list.add(this)
            }
        } else {
            // listFiles returns null when the directory cannot be read, and that directory then
            // contributes nothing.
            listFiles()?.forEach {
                list.addAll(it.eachFileRecurse())
            }
        }
        return list
    }

}
