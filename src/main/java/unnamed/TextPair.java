/*
 * Holds private name and description strings, both starting empty and not read by any shown
 * member.
 */
package unnamed;

public final class TextPair {
    private String name = "";
    private String description = "";
}
