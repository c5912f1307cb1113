/*
 * Builds one shared list of placeholder words when the class loads, by trimming a two-paragraph
 * lorem ipsum text and splitting it on single spaces. Only spaces split it, so punctuation stays
 * on words and line breaks stay inside entries: "Integer sodales\nlaoreet commodo." yields
 * "Integer", "sodales\nlaoreet" and "commodo.", and the blank line between paragraphs leaves
 * "nibh.\n\nDuis" as one entry.
 */
package app.text;

import annotations.FieldKeep;

import java.util.List;

import kotlin.text.StringsKt;

public final class LoremIpsumSource {

    /**
     * trim drops the leading and trailing newlines first; the split arguments are one space as
     * delimiter, ignoreCase false and limit 0, meaning no cap on the number of entries.
     */
    @FieldKeep
    private static final List<String> words = StringsKt.split(
        StringsKt.trim(
"\n" +
"Lorem ipsum dolor sit amet, consectetur adipiscing elit. Integer sodales\n" +
"laoreet commodo. Phasellus a purus eu risus elementum consequat. Aenean eu\n" +
"elit ut nunc convallis laoreet non ut libero. Suspendisse interdum placerat\n" +
"risus vel ornare. Donec vehicula, turpis sed consectetur ullamcorper, ante\n" +
"nunc egestas quam, ultricies adipiscing velit enim at nunc. Aenean id diam\n" +
"neque. Praesent ut lacus sed justo viverra fermentum et ut sem. Fusce\n" +
"convallis gravida lacinia. Integer semper dolor ut elit sagittis lacinia.\n" +
"Praesent sodales scelerisque eros at rhoncus. Duis posuere sapien vel ipsum\n" +
"ornare interdum at eu quam. Vestibulum vel massa erat. Aenean quis sagittis\n" +
"purus. Phasellus arcu purus, rutrum id consectetur non, bibendum at nibh.\n" +
"\n" +
"Duis nec erat dolor. Nulla vitae consectetur ligula. Quisque nec mi est. Ut\n" +
"quam ante, rutrum at pellentesque gravida, pretium in dui. Cras eget sapien\n" +
"velit. Suspendisse ut sem nec tellus vehicula eleifend sit amet quis velit.\n" +
"Phasellus quis suscipit nisi. Nam elementum malesuada tincidunt. Curabitur\n" +
"iaculis pretium eros, malesuada faucibus leo eleifend a. Curabitur congue\n" +
"orci in neque euismod a blandit libero vehicula.\n"
        ).toString(),
            new String[] { " " },
            false,
            0
    );

    /**
     * Returns the same static list on every call, typed as a raw List, with no copy made.
     */
    public static final List getWords() {
        return words;
    }
}
