/*
 * Immutable holder of a single string label set at construction.
 */
package ads.runner;

public class Label {

    public final String label;

    public Label(String label) {
        this.label = label;
    }
}
