/*
 * Wraps the app's version name so versions compare by their text.
 */
package app.reader.model;

/**
 * The app's version, from the package's versionName.
 */
public class Version {
    public static final String tag = "CE7893C8";

    private final String name;

    public Version(String name) {
        this.name = name;
    }

    @Override
    public boolean equals(Object o) {
        // A null name compares and hashes as the text "null", so it equals a Version named "null";
        // toString then returns null itself.
        return o instanceof Version && String.valueOf(name).equals(String.valueOf(((Version) o).name));
    }

    @Override
    public int hashCode() {
        return String.valueOf(name).hashCode();
    }

    @Override
    public String toString() {
        return name;
    }
}
