/*
 * Copies example and stubs into a temporary directory and runs gradle on the copy three times. The
 * first run builds, generates and executes the tree program, and checks the generated Java and C
 * sources. The second run gives input with unbalanced parentheses and expects it to fail. The
 * third run adds a C file that cannot be preprocessed and expects the jni task to fail.
 */
import org.junit.Test

/**
 * Builds a copy of example/ with gradle against target/classes, as `gradle -p example` does.
 */
class ExampleBuildTest {
    File root = File.createTempDir()
    File example = new File(root, 'example')

    List gradle(String... args) {
        // -g keeps gradle's user home inside the temporary directory.
        def cmd = ['gradle', '--offline', '--no-daemon', '-q', '-g', new File(root, 'home').path, '-p', example.path] + args.toList()
        def proc = cmd.execute()
        def out = new StringBuilder(), err = new StringBuilder()
        // Both streams are drained before exitValue, so a build with a lot of output cannot stall
        // on a full pipe.
        proc.waitForProcessOutput(out, err)
        [proc.exitValue(), out.toString(), err.toString()]
    }

    @Test
    void generatesBuildsAndRunsTheTree() {
        ['cp', '-a', 'example', 'stubs', root.path].execute().waitFor()
        // The link lets the copied example reach target/classes through the same relative path.
        ['ln', '-s', new File('target').absolutePath, new File(root, 'target').path].execute().waitFor()
        def tree = 'a\n  b\n  c\n    d\n'
        def links = new File(root, 'links'), link = new File(root, 'link')
        // The wrapper appends one line per call before running gcc, so the check on links shows
        // that linking ran exactly once.
        link.text = "#!/bin/sh\necho link >> ${links.path}\nexec gcc \"\$@\"\n"
        link.setExecutable(true)
        new File(example, 'build.gradle') << "\ncompileCTest.linkCommand = '${link.path}'\n"

        def (rc, out, err) = gradle('compileCTest', 'run', '-Ptext=a(b,c(d))')
        assert rc == 0 : err
        // The input a(b,c(d)) prints one node per line, with two spaces per level: b and c under
        // a, and d under c.
        assert out.endsWith(tree)
        assert links.readLines() == ['link']
        def gen = new File(example, 'build/generated-src/jni')
        def java = new File(gen, 'java/com/example/tree')
        assert new File(java, 'Tree.java').text.contains('public static class ANode')
        assert new File(java, 'TreeVisitor.java').text.contains('void visit(Tree.ANode')
        assert new File(gen, 'c/tree_factories.h').text.contains('jobject create_a_node(JNIEnv *env, struct a_node *p);')
        assert new File(gen, 'c/err_codes.h').text.contains('#define ERR_UNBALANCED 2')
        assert new File(gen, 'c/err_data.h').text.contains('"unbalanced parentheses"')
        def exe = [new File(example, 'build/edg/Linux64/tree').path, 'a(b,c(d))'].execute()
        assert exe.text == tree

        (rc, out, err) = gradle('run', '-Ptext=a(b')
        assert rc != 0 && err.contains('unbalanced parentheses')

        new File(example, 'src/main/jni/broken.c').text = '#include "missing.h"\n'
        (rc, out, err) = gradle('jni')
        assert rc != 0 && err.contains('Preprocessor failed')
        // The link is deleted on its own first, so deleteDir only walks the copied files.
        new File(root, 'target').delete()
        root.deleteDir()
    }
}
