// Stand-in output: every line that reaches a player or the console in the dev server prints here.
package standin;

import java.io.PrintStream;

/** One plain line per message, prefixed with who received it ("Steve> ...", "console> ..."). */
public final class Out {
    /** Where lines go; tests point it elsewhere to read what came back. */
    public static volatile PrintStream stream = System.out;

    private Out() {}

    /** A message that holds line breaks still prints as one line, with each break shown as \n. */
    public static void line(String who, String text) {
        stream.println(who + "> " + text.replace("\n", "\\n"));
    }
}
