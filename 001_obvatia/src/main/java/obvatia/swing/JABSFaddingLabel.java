package obvatia.swing;

import java.awt.Color;
import java.awt.Font;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;

import javax.swing.BorderFactory;
import javax.swing.JLabel;

/**
 * Title label of forms and groups: bold text on a background fading from blue to the panel
 * colour. It can also hold components (a layout may be set on it).
 */
public class JABSFaddingLabel extends JLabel {

    private static final long serialVersionUID = 1L;

    private Color startColor = new Color(51, 102, 153);
    private Color endColor = new Color(238, 238, 238);

    public JABSFaddingLabel() {
        this("");
    }

    public JABSFaddingLabel(String text) {
        super(text);
        // Not opaque, so JLabel's own painting does not fill the background over the gradient
        // drawn first.
        setOpaque(false);
        setForeground(Color.WHITE);
        setFont(new Font(ABSSettings.getABSFontName(), Font.BOLD, 13));
        setBorder(BorderFactory.createEmptyBorder(3, 6, 3, 6));
    }

    public void setColors(Color startColor, Color endColor) {
        this.startColor = startColor;
        this.endColor = endColor;
        repaint();
    }

    @Override
    protected void paintComponent(Graphics g) {
        // The paint is set on a copy of the graphics, so the text drawn by super below does not
        // get the gradient.
        Graphics2D g2 = (Graphics2D) g.create();
        g2.setPaint(new GradientPaint(0, 0, startColor, getWidth(), 0, endColor));
        g2.fillRect(0, 0, getWidth(), getHeight());
        g2.dispose();
        // Called after the fill so the text lands on top of the gradient.
        super.paintComponent(g);
    }
}
