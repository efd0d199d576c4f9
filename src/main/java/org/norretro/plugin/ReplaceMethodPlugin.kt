/*
 * Gradle plugin entry that registers the "replaceConfig" extension and attaches
 * ReplaceMethodTransform to an Android application or library project. The extension is created
 * first so the transform can look it up when it runs. A project with neither Android plugin gets
 * the extension but no transform.
 */
package org.norretro.plugin

import com.android.build.gradle.AppExtension
import com.android.build.gradle.AppPlugin
import com.android.build.gradle.LibraryExtension
import com.android.build.gradle.LibraryPlugin
import com.android.build.gradle.TestedExtension
import org.gradle.api.Plugin
import org.gradle.api.Project
import org.norretro.config.ReplaceConfig

class ReplaceMethodPlugin : Plugin<Project> {
    override fun apply(project: Project) {
        project.extensions.create("replaceConfig", ReplaceConfig::class.java)
        val android: TestedExtension? = when {
            project.plugins.hasPlugin(AppPlugin::class.java) -> project.extensions.findByType(
                AppExtension::class.java
            )
            project.plugins.hasPlugin(LibraryPlugin::class.java) -> project.extensions.findByType(
                LibraryExtension::class.java
            )
            else -> null
        }

        android?.registerTransform(ReplaceMethodTransform(project))
    }
}
