/*
 * Gradle plugin that installs the jni convention object and registers the jni and makeErrorInfo
 * tasks, wiring each task's inputs and outputs as soon as it is created.
 */
import org.gradle.api.Plugin
import org.gradle.api.Project

class JNIGenerator implements Plugin<Project> {

  /**
   * Computed once when the class loads; for example, Linux on a 64-bit JVM gives Linux64.
   */
  public static String defaultPlatformArch = "${getDefaultPlatform()}${getDefaultArchitecture()}"

  static String getDefaultArchitecture() {
    return System.getProperty("sun.arch.data.model").contains("64") ? "64" : "32" 
  }

  static String getDefaultPlatform() {
    String  os = System.getProperty("os.name").toLowerCase()
    if (os.contains("windows")) {
      return "Windows"
    }
    if (os.contains("linux")) {
      return "Linux"
    }
    if (os.contains("mac")) {
      return "Macosx"
    }
    return "unknown"
  }

  public void apply(Project project) {
    project.convention.plugins.jni = new JNIPluginConvention()
    project.task(type: JNITask, "jni").defineInputAndOutput()
    project.task(type: MakeErrorInfoTask, "makeErrorInfo").defineInputAndOutput()
  }
}
