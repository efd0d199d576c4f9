/*
 * The start: plays the host's part, and no more, so that the plugin runs on real classes without an
 * Android build. Gradle's ProjectBuilder evaluates a module's build script, which applies the real
 * Android Gradle plugin and this one; AGP's own pipeline classes then lay the inputs out as an
 * intermediate stream and run the transform that the plugin registered.
 *
 * Arguments: a build script, one or more class directories or jars, an output folder.
 */
package org.norretro.example

import com.android.build.api.transform.Format
import com.android.build.api.transform.TransformInput
import com.android.build.gradle.internal.pipeline.IntermediateFolderUtils
import com.android.build.gradle.internal.pipeline.TransformInvocationBuilder
import com.android.build.gradle.internal.pipeline.TransformOutputProviderImpl
import com.android.build.gradle.internal.pipeline.TransformTask
import com.android.utils.FileUtils
import org.gradle.api.Project
import org.gradle.testfixtures.ProjectBuilder
import org.norretro.plugin.ReplaceMethodTransform

class ReplaceMethodExample {

    static void main(String[] args) {
        if (args.length < 3) {
            System.err.println('usage: ReplaceMethodExample <build.gradle> <class dir or jar>... <output dir>')
            System.exit(2)
        }
        TransformInput output = run(new File(args[0]), args[1..-2].collect { new File(it) }, new File(args[-1]))
        (output.directoryInputs + output.jarInputs).each { println "$it.name -> $it.file" }
        // Gradle's services keep threads that only the end of a real build stops.
        System.exit(0)
    }

    /**
     * Runs the transform that the build script's plugin registered on the inputs, laid out in the
     * project's build/replace-method-in, and returns the output stream that it wrote.
     */
    static TransformInput run(File script, List<File> inputs, File outputDir) {
        script = script.absoluteFile
        Project project = ProjectBuilder.builder().withProjectDir(script.parentFile).build()
        project.apply(from: script)
        ReplaceMethodTransform transform = project.android.transforms.find { it instanceof ReplaceMethodTransform }
        def types = transform.inputTypes, scopes = transform.scopes

        File inputDir = new File(project.buildDir, 'replace-method-in')
        FileUtils.deletePath(inputDir)
        inputDir.mkdirs()
        def stream = new IntermediateFolderUtils(inputDir, types, scopes)
        inputs.each { input ->
            if (input.directory) {
                FileUtils.copyDirectory(input, stream.getContentLocation(input.name, types, scopes, Format.DIRECTORY))
            } else {
                FileUtils.copyFile(input, stream.getContentLocation(input.name, types, scopes, Format.JAR))
            }
        }
        stream.save()

        def output = new IntermediateFolderUtils(outputDir, types, scopes)
        transform.transform(new TransformInvocationBuilder(project.tasks.create('transformReplaceMethod', TransformTask))
                .addInputs([stream.computeNonIncrementalInputFromFolder()])
                .addOutputProvider(new TransformOutputProviderImpl(output))
                .build())
        output.save()
        output.computeNonIncrementalInputFromFolder()
    }
}
