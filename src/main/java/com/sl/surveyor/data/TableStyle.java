/*
 * Holds cell formatting settings (HTML style and class, size, link, icon, tooltips, font,
 * alignment, tag, and date and number patterns) on top of those kept by CommonStyle. Settings
 * travel through a string-keyed map: putIntoMap writes each setting after the superclass entries,
 * and setFromMap reads them back. setFromMap passes the date and number patterns through their
 * setters so the cached formatter objects are rebuilt. format(Date) and format(Number) then render
 * values with those cached formatters or fall back to defaults.
 */
package com.sl.surveyor.data;

import com.sl.surveyor.utils.StringUtils;

import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

// we use this style for storing information allowing cell formatting to be specified
public class TableStyle extends CommonStyle
{
    String htmlStyle;
    String htmlClass;
    String width;
    String height;
    String link;
    String icon;
    String iconTooltip;
    String textTooltip;
    String iconPosition;
    String content; // HTML for the cell contents
    boolean suppressZero=false;
    boolean blankAsZero=false;
    private String fontSize;
    private String fontWeight;
    private String fontStyle;
    private String fontFamily;
    private String font;
    private String align;
    private String dateFormat;
    private String numberFormat;
    private String tag;

    /**
     * Cached formatters built by setDateFormat and setNumberFormat from the pattern strings; null
     * means the format methods use their fallbacks.
     */
    private DateFormat df = null;
    private NumberFormat nf = null;

    /**
     * Shared fallback used when no number pattern is set, giving two fixed decimals, e.g. 7
     * becomes "7.00" and 3.14159 becomes "3.14".
     */
    private static NumberFormat defaultNumberFormat = new DecimalFormat("0.00");

    public TableStyle(TableStyle ts)
    {
    	super(ts);
        this.htmlStyle = ts.htmlStyle;
        this.htmlClass = ts.htmlClass;
        this.width = ts.width;
        this.height = ts.height;
        this.link = ts.link;
        this.icon = ts.icon;
        this.iconTooltip = ts.iconTooltip;
        this.textTooltip = ts.textTooltip;
        this.iconPosition = ts.iconPosition;
        this.content = ts.content;
        this.suppressZero = ts.suppressZero;
        this.blankAsZero=ts.blankAsZero;
        this.fontSize = ts.fontSize;
        this.fontWeight = ts.fontWeight;
        this.fontFamily = ts.fontFamily;
        this.fontStyle = ts.fontStyle;
        this.font = ts.font;

        this.dateFormat = ts.dateFormat;
        this.numberFormat = ts.numberFormat;
        // The formatter instances are shared with the source style rather than rebuilt. Setting a
        // new pattern on either style replaces only that style's own reference.
        this.nf=ts.nf;
        this.df=ts.df;
        this.tag = ts.tag;

        this.align = ts.align;
    }
    public TableStyle()
    {
    }

    /**
     * True only when the superclass is blank, each string field tested here is null and both flags
     * are false.
     */
    public boolean isBlank()
    {
        return super.isBlank() &&  htmlStyle==null&&htmlClass==null&&width==null&&height==null&&link==null&&
        		icon==null&&iconPosition==null&&content==null&&suppressZero==false&&
        		fontSize==null&&fontWeight==null&&fontFamily==null&&fontStyle==null&&font==null&&
        		dateFormat==null&&numberFormat==null&&tag==null&&fontWeight==null&&blankAsZero==false&&align==null;
    }

    /**
     * Keys match those read by setFromMap, so a map filled here restores the same settings there;
     * the flags are stored as Boolean values.
     */
    public void putIntoMap(Map<String, Object> map)
    {
    	super.putIntoMap(map);
        map.put("htmlClass", htmlClass);
        map.put("htmlStyle", htmlStyle);
        map.put("width", width);
        map.put("height", height);
        map.put("link", link);
        map.put("iconTooltip", iconTooltip);
        map.put("textTooltip", textTooltip);
        map.put("icon", icon);
        map.put("iconPosition", iconPosition);
        map.put("content", content);
        map.put("suppressZero", suppressZero);
        map.put("blankAsZero", blankAsZero);
        map.put("fontSize", fontSize);
        map.put("fontWeight", fontWeight);
        map.put("fontFamily", fontFamily);
        map.put("fontStyle", fontStyle);
        map.put("font", font);
        map.put("dateFormat", dateFormat);
        map.put("numberFormat", numberFormat);
        map.put("tag", tag);
        map.put("fontWeight", fontWeight);
        map.put("align", align);
    }

    /**
     * Keys absent from the map reset most string fields to null. However, height, width, both
     * tooltips, fontSize and the two flags keep their previous values when their key is missing or
     * null. Those four string settings accept any object through toString, so an Integer width of
     * 120 becomes "120", while the other strings are cast directly.
     */
    public void setFromMap(Map<String, Object> map)
    {
    	super.setFromMap(map);
        htmlClass = (String)map.get("htmlClass");
        htmlStyle = (String)map.get("htmlStyle");
        if (map.get("height")!=null)
            this.height = map.get("height").toString();
        if (map.get("width")!=null)
            this.width = map.get("width").toString();
        link = (String)map.get("link");
        if (map.get("iconTooltip")!=null)
            iconTooltip = map.get("iconTooltip").toString();
        if (map.get("textTooltip")!=null)
            textTooltip = map.get("textTooltip").toString();
        icon = (String)map.get("icon");
        iconPosition = (String)map.get("iconPosition");
        content = (String) map.get("content");
        // The flag is only changed when the key is present, and its value must be a Boolean for
        // the cast to succeed.
        Object obj = map.get("suppressZero");
        if (obj!=null)
        	suppressZero=((Boolean)obj).booleanValue();
        obj = map.get("blankAsZero");
        if (obj!=null)
        	blankAsZero=((Boolean)obj).booleanValue();
        if (map.get("fontSize")!=null)
            this.fontSize = map.get("fontSize").toString();
        this.font = (String)map.get("font");
        this.fontStyle = (String)map.get("fontStyle");
        this.fontWeight = (String)map.get("fontWeight");
        this.fontFamily = (String)map.get("fontFamily");
        // Routed through the setters so df and nf match the new patterns; a malformed pattern
        // makes the library formatter constructor throw IllegalArgumentException.
        setDateFormat((String)map.get("dateFormat"));
        setNumberFormat((String)map.get("numberFormat"));
        setTag((String)map.get("tag"));
        setFontWeight((String)map.get("fontWeight"));
        setAlign((String)map.get("align"));
    }

    public String getHtmlStyle()
    {
        return htmlStyle;
    }

    public void setHtmlStyle(String htmlStyle)
    {
        this.htmlStyle = htmlStyle;
    }

    public String getHtmlClass()
    {
        return htmlClass;
    }

    public void setHtmlClass(String htmlClass)
    {
        this.htmlClass = htmlClass;
    }


    public String getWidth()
    {
        return width;
    }

    public void setWidth(String width)
    {
        this.width = width;
    }

    public String getLink()
    {
        return link;
    }

    public void setLink(String link)
    {
        this.link = link;
    }

    public String getIcon()
    {
        return icon;
    }

    public void setIcon(String icon)
    {
        this.icon = icon;
    }

	public String getHeight() {
		return height;
	}

	public void setHeight(String height) {
		this.height = height;
	}

	public String getIconPosition() {
		return iconPosition;
	}

	public void setIconPosition(String iconPosition) {
		this.iconPosition = iconPosition;
	}

	/** get HTML specifying the cell contents */
	public String getContent() {
		return content;
	}

	/** set HTML for the cell contents */
	public void setContent(String html) {
		this.content = html;
	}
	public boolean getSuppressZero() {
		return suppressZero;
	}
	/**
	 * Unboxes the argument, so a null Boolean throws NullPointerException; the primitive overload
	 * below sets the same field.
	 */
	public void setSuppressZero(Boolean suppressZero) {
		this.suppressZero = suppressZero;
	}
	public String getFontSize() {
		return fontSize;
	}
	public void setFontSize(String fontSize) {
		this.fontSize = fontSize;
	}
	public String getFont() {
		return font;
	}
	public void setFont(String font) {
		this.font = font;
	}
	public boolean isBlankAsZero() {
		return blankAsZero;
	}
	public void setBlankAsZero(boolean blankAsZero) {
		this.blankAsZero = blankAsZero;
	}
	public void setSuppressZero(boolean suppressZero) {
		this.suppressZero = suppressZero;
	}
	public String getIconTooltip() {
		return iconTooltip;
	}
	public void setIconTooltip(String iconTooltip) {
		this.iconTooltip = iconTooltip;
	}
	public String getTextTooltip() {
		return textTooltip;
	}
	public void setTextTooltip(String textTooltip) {
		this.textTooltip = textTooltip;
	}
    public String getDateFormat()
    {
        return dateFormat;
    }
    /**
     * Stores the pattern and rebuilds df from it with SimpleDateFormat; null clears the cached
     * formatter, so format(Date) falls back to Date.toString.
     */
    public void setDateFormat(String dateFormat)
    {
        this.dateFormat = dateFormat;
    	if (dateFormat!=null)
    		df=new SimpleDateFormat(dateFormat);
    	else
    		df=null;
    }
    public String getNumberFormat()
    {
        return numberFormat;
    }
    public void setNumberFormat(String numberFormat)
    {
    	// A pattern that StringUtils.isEmpty reports as empty clears both the pattern and the
    	// cached formatter, so format(Number) falls back to the two-decimal default.
    	if (StringUtils.isEmpty(numberFormat))
    	{
    		this.numberFormat=null;
    		nf=null;
    	}
    	else
    	{
	        this.numberFormat = numberFormat;
	        // For example, the pattern "#,##0" makes format(1234) return "1,234".
	        nf=new DecimalFormat(numberFormat);
    	}
    }
    /**
     * Null renders as an empty string; otherwise the cached pattern is used when set, else the
     * date's own toString text.
     */
    public String format(Date d)
    {
    	if (d==null) return "";
    	if (df!=null)
    		return df.format(d);
    	else
    		return d.toString();
    }
    /**
     * Null renders as an empty string. Zero is tested through doubleValue, so 0, 0.0 and -0.0 all
     * become "" when suppressZero is set. Other values use the cached pattern or the shared
     * default.
     */
    public String format(Number n)
    {
    	if (n==null) return "";
    	if (n.doubleValue()==0&&suppressZero)
    		return "";
    	if (nf!=null)
    		return nf.format(n);
    	else
    		return defaultNumberFormat.format(n);
    }
	public String getTag() {
		return tag;
	}
	public void setTag(String tag) {
		this.tag = tag;
	}
	public String getFontWeight() {
		return fontWeight;
	}
	public void setFontWeight(String fontWeight) {
		this.fontWeight = fontWeight;
	}
	public String getFontStyle() {
		return fontStyle;
	}
	public void setFontStyle(String fontStyle) {
		this.fontStyle = fontStyle;
	}
	public String getFontFamily() {
		return fontFamily;
	}
	public void setFontFamily(String fontFamily) {
		this.fontFamily = fontFamily;
	}
    /**
     * Reads the same field that setAlign writes and that the map stores under the key "align".
     */
    public String getTextAlign()
    {
        return align;
    }

    public void setAlign(String textAlign)
    {
        this.align = textAlign;
    }
	/**
	 * Lists only the non-null string settings, plus both flags, which always appear.
	 */
	@Override
	public String toString() {
		return "TableStyle [" + super.toString() + (htmlStyle != null ? "htmlStyle=" + htmlStyle + ", " : "")
				+ (htmlClass != null ? "htmlClass=" + htmlClass + ", " : "")
				+ (width != null ? "width=" + width + ", " : "")
				+ (height != null ? "height=" + height + ", " : "") + (link != null ? "link=" + link + ", " : "")
				+ (icon != null ? "icon=" + icon + ", " : "")
				+ (iconTooltip != null ? "iconTooltip=" + iconTooltip + ", " : "")
				+ (textTooltip != null ? "textTooltip=" + textTooltip + ", " : "")
				+ (iconPosition != null ? "iconPosition=" + iconPosition + ", " : "")
				+ (content != null ? "content=" + content + ", " : "") + "suppressZero=" + suppressZero
				+ ", blankAsZero=" + blankAsZero + ", " + (fontSize != null ? "fontSize=" + fontSize + ", " : "")
				+ (fontWeight != null ? "fontWeight=" + fontWeight + ", " : "")
				+ (fontStyle != null ? "fontStyle=" + fontStyle + ", " : "")
				+ (fontFamily != null ? "fontFamily=" + fontFamily + ", " : "")
				+ (font != null ? "font=" + font + ", " : "")
				+ 
				(align != null?"align="+align+", ":"")+
				(dateFormat != null ? "dateFormat=" + dateFormat + ", " : "")
				+ (numberFormat != null ? "numberFormat=" + numberFormat + ", " : "")
				+ (tag != null ? "tag=" + tag + ", " : "") + (df != null ? "df=" + df + ", " : "")
				+ (nf != null ? "nf=" + nf : "") + "]";
	}

}
