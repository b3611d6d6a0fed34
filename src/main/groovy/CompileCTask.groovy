/*
 * Gradle task that compiles the C sources of three project directories, plus C++ sources on
 * Windows hosts, into object files and links them into one native library. defineInputAndOutput
 * must run before compile(), since it sets objectDirName and libDirName from platform and
 * architecture and registers the task's inputs and outputs. Each compiler and linker run goes
 * through Executor, and any nonzero exit status aborts the task.
 */
import com.hello2morrow.jnisupport.Executor
import org.gradle.api.DefaultTask
import org.gradle.api.tasks.TaskAction

public class CompileCTask extends DefaultTask
{
    def architecture = null
    def platform = null

    def jniIncludeDirs = null
    def linkCommand = null
    def libPrefix = null
    def libExtension = null

    def compileCommand = null
    def compilerOut = "-o "
    def linkerOut = "-o "
    def objectExt = ".o"

    def compileIncludeDirectories =
        ["${project.projectDir}/src/main/c",
         "${project.projectDir}/src/main/edg",
         "${project.projectDir}/build/generated-src/jni/c"]

     def compileInputDirs =
        ["${project.projectDir}/src/main/c",
         "${project.projectDir}/src/main/edg",
         "${project.projectDir}/build/generated-src/jni/c"]

    def objectDirName = null
    def libDirName = null

    public CompileCTask()
    {
        setDescription('Compiles C code')
    }

    @TaskAction
    def compile()
    {
        // For example, libPrefix "lib", rootClassName "Foo" and libExtension "so" give
        // "libfoo.so".
        def nativeLibName = "${libPrefix}${project.convention.plugins.jni.rootClassName.toLowerCase()}.${libExtension}"
        def includes = compileIncludeDirectories.collect { inc -> "-I${inc}"}
        def objectDir = new File(objectDirName)
        objectDir.mkdirs()

        def jniIncludes = jniIncludeDirs.collect { inc -> "-I${inc}"}

        compileInputDirs.each { dirname ->
            File dir = new File(dirname)

            dir.eachFileMatch(~/.*\.c/) {
                File input = it
                // With the default objectExt, "a.c" becomes "a.o" in objectDir, so sources with
                // the same name in different input directories write the same object file.
                File output = new File(objectDir, input.getName().replace(".c", objectExt))
                // The string is split on single spaces, so "-o build/a.o" becomes the two
                // arguments "-o" and "build/a.o", and a compileCommand containing spaces becomes
                // several arguments.
                def cmd = "${compileCommand} ${compilerOut}${output.getPath()} -DH2M_ARCH=${architecture}".split(" ").collect { c -> c }
                cmd += includes
                cmd += jniIncludes
                cmd << input.getPath()
                println(cmd.join(" "))
                int status = Executor.execute(cmd)
                // The first failing source stops the task before linking.
                if (status != 0)
                {
                    throw new Exception("Compilation failed")
                }
            }

            // C++ sources are only compiled on Windows
            if (System.getProperty("os.name").toLowerCase().contains("windows"))
            {
                dir.eachFileMatch(~/.*\.cpp/) {
                    File input = it
                    File output = new File(objectDir, input.getName().replace(".cpp", objectExt))
                    def cmd = "${compileCommand} ${compilerOut}${output.getPath()} -DH2M_ARCH=${architecture} -EHsc".split(" ").collect { c -> c }
                    cmd += includes
                    cmd += jniIncludes
                    cmd << input.getPath()
                    println(cmd.join(" "))
                    int status = Executor.execute(cmd)
                    if (status != 0)
                    {
                        throw new Exception("Compilation failed")
                    }
                }
            }
        }

        def libDir = new File(libDirName)
        libDir.mkdirs()

        def linkCmd = "${linkCommand} ${linkerOut}${libDirName}/${nativeLibName}"
        // The pattern matches any name containing ".o", so both ".o" and ".obj" objects are
        // linked, including objects left over from earlier runs.
        objectDir.eachFileMatch(~/.*\.o.*/) { linkCmd = linkCmd + " ${it.getPath()}" }

        println(linkCmd)

        int linkStatus = Executor.execute(linkCmd)

        if (linkStatus != 0)
        {
            throw new Exception("Linking failed")
        }
    }

    def defineInputAndOutput()
    {
        // For example, platform "linux" and architecture "64" give objects/linux64 and
        // jnilib/linux64.
        objectDirName = "${project.buildDir}/objects/${platform}${architecture}"
        libDirName = "${project.buildDir}/jnilib/${platform}${architecture}"

        compileInputDirs.each { getInputs().dir(it) }

        getOutputs().dir(objectDirName)

        // Returning the task allows calls to be chained.
        return this
    }
}
