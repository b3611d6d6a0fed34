package com.hello2morrow.jnisupport

/**
 * Runs an external command, passes its output on to System.out and System.err and returns its
 * exit value. A String command is split on whitespace, a List gives one argument per element.
 */
class Executor {
    static int execute(List command) {
        run(command.execute())
    }

    static int execute(String command) {
        run(command.execute())
    }

    private static int run(Process proc) {
        proc.waitForProcessOutput(System.out, System.err)
        proc.exitValue()
    }
}
