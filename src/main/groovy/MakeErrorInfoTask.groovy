/*
 * Gradle task that compiles the mk_errinfo C helper, using gcc or cl on Windows, and then runs it
 * on two EDG error text files to produce two generated headers. defineInputAndOutput must run
 * before the action, because it sets the tool and output paths the action reads. It returns the
 * task itself so the call can be chained.
 */
import com.hello2morrow.jnisupport.Executor
import org.gradle.api.DefaultTask
import org.gradle.api.tasks.TaskAction

class MakeErrorInfoTask extends DefaultTask {

  def toolDir = null
  def generatedCSrcDir = null
  def makeErrorInfoTool = null
  def out1 = null
  def out2 = null

  /**
   * Source paths are fixed relative to the project directory when the task is built.
   */
  def mkErrInfoFile = new File("$project.projectDir/src/main/misc/mk_errinfo.c")
  def input1 = new File("$project.projectDir/src/main/edg/error_msg.txt")
  def input2 = new File("$project.projectDir/src/main/edg/error_tag.txt")

  MakeErrorInfoTask() {
    setDescription 'Process EDG error info files'
  }

  @TaskAction
  def makeErrorInfo() {
    def h2mArch = "-DH2M_ARCH=32"
    toolDir.mkdirs()
    def cmd =  "gcc -o ${makeErrorInfoTool.path} $h2mArch -I$project.projectDir/src/main/edg -I$project.projectDir/src/main/c ${mkErrInfoFile.path}"
    if (System.getProperty("os.name").toLowerCase().contains("windows")){
      cmd =  "cl -Fe${makeErrorInfoTool.path}.exe -Fo${makeErrorInfoTool.path}.obj $h2mArch -I$project.projectDir/src/main/edg -I$project.projectDir/src/main/c ${mkErrInfoFile.path}"
    }
    println cmd
    // A nonzero exit code stops the task before the helper runs.
    if (Executor.execute(cmd) != 0) {
      throw new Exception("Cannot compile mk_errinfo")
    }
    generatedCSrcDir.mkdirs()
    // The helper takes the message file, the tag file, the codes header and the data header, in
    // that order.
    cmd =  "${makeErrorInfoTool.path} ${input1.path} ${input2.path} ${out1.path} ${out2.path}"
    println cmd
    if (Executor.execute(cmd) != 0) {
      throw new Exception("Problem running mk_errinfo")
    }
  }

  def defineInputAndOutput() {
    toolDir = new File(project.buildDir, 'tools')
    generatedCSrcDir = new File(project.buildDir, "generated-src/jni/c")
    makeErrorInfoTool = new File (toolDir, "mk_errinfo")
    out1 = new File(generatedCSrcDir, "err_codes.h")
    out2 = new File(generatedCSrcDir, "err_data.h")

    // Inputs and outputs are only registered when all source files are readable
    if (mkErrInfoFile.canRead() &&
    input1.canRead() &&
    input2.canRead()) {
      inputs.files(mkErrInfoFile).skipWhenEmpty()
      inputs.files(input1).skipWhenEmpty()
      inputs.files(input2).skipWhenEmpty()
      outputs.file makeErrorInfoTool
      outputs.file out1
      outputs.file out2
    }
    this
  }
}
