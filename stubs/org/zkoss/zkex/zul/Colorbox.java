// Stand-in for org.zkoss.zkex.zul.Colorbox (the ZK EE colour picker, served by no registry): a ZK CE textbox
// shown by the browser as an <input type="color">, whose value is the colour as "#rrggbb". It posts onChange when
// the user picks a colour.
package org.zkoss.zkex.zul;

import org.zkoss.zul.Textbox;

public class Colorbox extends Textbox {
    private static final long serialVersionUID = 1L;

    public Colorbox() {
        setClientAttribute("type", "color");
    }

    public String getColor() {
        return getValue();
    }

    public void setColor(String color) {
        setValue(color);
    }
}
