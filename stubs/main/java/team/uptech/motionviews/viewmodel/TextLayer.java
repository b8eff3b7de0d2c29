/*
 * Stands in for the MotionViews sample library (team.uptech.motionviews), which no registry
 * serves: a layer that holds a text and its font.
 */
package team.uptech.motionviews.viewmodel;

public class TextLayer extends Layer {

    private String text;
    private Font font;

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public Font getFont() {
        return font;
    }

    public void setFont(Font font) {
        this.font = font;
    }
}
