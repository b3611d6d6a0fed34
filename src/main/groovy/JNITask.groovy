/*
 * Gradle task that turns C sources into generated JNI Java and C code. Each input .c file is run
 * through the platform C preprocessor, the preprocessed text is parsed into a Model, and four
 * templates are rendered from that model. defineInputAndOutput must be called before the task
 * runs, because it registers the source files, sets generatedJavaSrcDir, adds that directory to
 * the main Java source set and makes compileJava depend on this task. jniGenerate then reads the
 * registered sources and writes everything under build/generated-src/jni.
 */
import com.hello2morrow.cincludeparser.Parser
import com.hello2morrow.cincludeparser.model.Model

import groovy.text.SimpleTemplateEngine

import org.gradle.api.DefaultTask
import org.gradle.api.tasks.TaskAction

/**
 * Parse C file, create its model and invoke templates to generate java and c code
 */
class JNITask extends DefaultTask{
    def generatedRootDir = null
    def generatedJavaSrcDir = null

    JNITask() {
        setDescription 'Generates JNI Java and C code'
    }

    /**
     * Loads the template from the class loader of Model, renders it with model, pkg and
     * rootClassName as bindings, and overwrites out after creating its parent directories.
     */
    void generate (String templateName, File out, Model model, String pkg, String rootClassName) {
        InputStream input = Model.class.getClassLoader().getResourceAsStream(templateName)
        String templateText = input.getText()
        input.close()
        File parent = out.getParentFile()
        if (parent) parent.mkdirs()
        def binding = [model: model, pkg : pkg, rootClassName: rootClassName]
        def engine = new SimpleTemplateEngine()
        def template = engine.createTemplate(templateText)
        out.write(template.make(binding).toString())
    }

    @TaskAction
    def jniGenerate() {
        def h2mArch = '-DH2M_ARCH=32'
        def rootDir = new File(project.buildDir, 'generated-src/jni')
        def generatedCSrcDir = new File(rootDir, 'c')
        def preprocessorCommand =  'gcc -E'

        // generatedJavaSrcDir is set only by defineInputAndOutput, so if that was never called
        // this line throws.
        generatedJavaSrcDir.mkdirs()
        generatedCSrcDir.mkdirs()

        if (System.getProperty("os.name").toLowerCase().contains("windows")) {
            preprocessorCommand = 'cl -E'
        }

        inputs.sourceFiles.files.each {
            println 'processing ' + it.getPath()
            def cmd = []
            "${preprocessorCommand} ${h2mArch}".split(" ").each { cmd << it }
            // For foo.c the command becomes, for example, gcc -E -DH2M_ARCH=32
            // -I<project>/src/main/c -I<project>/src/main/edg <path>/foo.c, passed as separate
            // arguments with no shell involved.
            ["${project.projectDir}/src/main/c", "${project.projectDir}/src/main/edg"].each { cmd << "-I${it}" }
            cmd << it.getPath()
            println cmd.join (' ')
            def proc = cmd.execute()
            proc.consumeProcessErrorStream(System.err)
            String preprocessedText = proc.in.text
            // Output is read in full before waiting, and a nonzero exit aborts the whole task,
            // leaving files already generated for earlier inputs in place.
            if (proc.waitFor() != 0) {
                throw new Exception ('Preprocessor failed')
            } else {
                Model model = Parser.process(preprocessedText, it.getPath())
                if (model) {
                    String pkg = project.convention.plugins.jni.packageName
                    String rootClassName = project.convention.plugins.jni.rootClassName
                    // create java files
                    File dir = new File(generatedJavaSrcDir, pkg.replace ('.', '/'))
                    // The Java and header file names depend only on rootClassName, so every input
                    // file writes to the same paths, while the C file is named after its input.
                    File out = new File(dir, "${rootClassName}.java")
                    File visitorOut = new File(dir, "${rootClassName}Visitor.java")
                    generate('java.template', out, model, pkg, rootClassName)
                    generate('visitor.template', visitorOut, model, pkg, rootClassName)

                    out = new File(generatedCSrcDir , it.getName())
                    generate('c.template', out, model, pkg, rootClassName)
                    out = new File(generatedCSrcDir , "${rootClassName.toLowerCase()}_factories.h")
                    generate('header.template', out, model, pkg, rootClassName)
                } else {
                    throw new Exception('Model creation failed')
                }
            }
        }
    }

    def defineInputAndOutput() {
        def inputDir = new File(project.projectDir, "src/main/jni")
        generatedRootDir = new File(project.buildDir, 'generated-src/jni')
        generatedJavaSrcDir = new File(generatedRootDir, 'java')
        assert !inputDir.exists() || inputDir.isDirectory()
        if (inputDir.isDirectory()) {
            // Only files directly inside src/main/jni whose whole name matches .c are taken, so
            // foo.c matches and foo.cpp does not, and a missing directory yields no inputs.
            inputDir.eachFileMatch(~".*\\.c") { inputs.files(it).skipWhenEmpty()  }
        }

        // The generated Java directory joins the main source set only when at least one input was
        // found.
        if (!inputs.sourceFiles.isEmpty()) {
            project.sourceSets { main { java {
                srcDir generatedJavaSrcDir.getPath()
            } } }
        }

        outputs.dir "${project.buildDir}/generated-src/jni"

        // This makes generated Java exist before compilation, and the method then returns the task
        // so calls can be chained.
        project.getTasks().getByName('compileJava').dependsOn this

        // return task itself
        this
    }
}
