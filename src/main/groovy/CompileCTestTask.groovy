/*
 * Gradle task that compiles each .c file in the input directories into its own object file and
 * links them into a test executable named after the JNI plugin's lowercased root class name. Call
 * defineInputAndOutput first: it derives the object and executable directories from platform and
 * architecture, and compile needs them. It also registers the source and include directories as
 * inputs and the object directory as output. A nonzero exit status from Executor aborts the task.
 */
import com.hello2morrow.jnisupport.Executor
import org.gradle.api.DefaultTask
import org.gradle.api.tasks.TaskAction

class CompileCTestTask extends DefaultTask {
  def architecture = null
  def platform
  def exeExtension = ""
  def compileCommand = null
  def linkCommand = null
  def compilerOut = "-o "
  def linkerOut = "-o "
  def objectExt = ".o"
  def compileIncludeDirectories = [
      "${project.projectDir}/src/main/c",
      "${project.projectDir}/src/main/edg",
      "${project.buildDir}/generated-src/jni/c"
  ]
  def compileInputDirs = [
      "${project.projectDir}/src/main/edg",
      "${project.projectDir}/src/test/c",
  ]
  def objectDirName = null
  def exeDirName = null

  public CompileCTestTask() {
    setDescription("Compiles debugable test executable")
  }

  @TaskAction
  def compile() {
    def exeName = "${project.convention.plugins.jni.rootClassName.toLowerCase()}${exeExtension}"
    def includes = compileIncludeDirectories.collect {"-I${it}"}
    def objectDir = new File(objectDirName)
    objectDir.mkdirs()
    compileInputDirs.each() {
      File dir = new File(it)
      dir.eachFileMatch(~".*\\.c") {
        File input = it
        File output = new File(objectDir, input.getName().replace(".c", objectExt))
        // The string is split on single spaces, so "gcc -g" with architecture 64 gives [gcc, -g,
        // -o, <path>, -DH2M_ARCH=64].
        def cmd = "${compileCommand} ${compilerOut}${output.getPath()} -DH2M_ARCH=${architecture}".split(" ").collect { it }
        cmd += includes
        cmd << input.getPath()
        println (cmd.join(" "))
        int status = Executor.execute(cmd)
        if (status != 0)
          throw new Exception ("Compilation failed")
      }
    }
    def exeDir = new File (exeDirName)
    exeDir.mkdirs()
    def linkCmd = "${linkCommand} ${linkerOut}${exeDirName}/${exeName}"
    // This pattern also matches extensions such as .obj.
    objectDir.eachFileMatch(~".*\\.o.*") { linkCmd += " ${it.getPath()}" }
    println linkCmd
    int linkStatus = Executor.execute(linkCmd)
    if (linkStatus != 0)
      throw new Exception("Linking failed")
  }

  def defineInputAndOutput() {
    // Platform and architecture are joined directly, so linux with 64 gives ctest/linux64.
    objectDirName = "${project.buildDir}/ctest/${platform}${architecture}"
    exeDirName = "${project.buildDir}/edg/${platform}${architecture}"
    compileIncludeDirectories.each() {
      getInputs().dir(it)
    }
    compileInputDirs.each() {
      getInputs().dir(it)
    }
    getOutputs().dir(objectDirName)
    this
  }
}
