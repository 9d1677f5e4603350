// Stand-in for org.zefer.pd4ml.PD4Constants (the pd4ml HTML-to-PDF library, served by no registry):
// page sizes in points (1/72 inch), width x height in portrait.
package org.zefer.pd4ml;

import java.awt.Dimension;

public interface PD4Constants {
    Dimension A3 = new Dimension(842, 1191);
    Dimension A4 = new Dimension(595, 842);
    Dimension A5 = new Dimension(420, 595);
    Dimension B4 = new Dimension(709, 1001);
    Dimension B5 = new Dimension(499, 709);
    Dimension EXECUTIVE = new Dimension(522, 756);
    Dimension LEGAL = new Dimension(612, 1008);
    Dimension LETTER = new Dimension(612, 792);
    Dimension TABLOID = new Dimension(792, 1224);
}
