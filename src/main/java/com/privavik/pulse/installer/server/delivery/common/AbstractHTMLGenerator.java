/*
 * Writes an HTML report to a file through one PrintWriter, with subclasses supplying generate()
 * and building the page from these helpers. open() must run first, because every output method
 * writes to the writer it creates. A page then goes header(), one or more tables of headings,
 * header rows and data rows, footer(), and finally close(), which flushes the buffered output to
 * the file. The colored flag is state shared by the row methods and gives data rows alternating
 * shading within each table.
 */
package com.privavik.pulse.installer.server.delivery.common;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.text.MessageFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

public abstract class AbstractHTMLGenerator {
    
    public static enum Alignment {
	LEFT, CENTER, RIGHT
    }
    
    private PrintWriter out;
    
    /**
     * Shared by all instances and used by formatDate. It renders year.month.day, the word at, the
     * 24-hour time and the time zone name.
     */
    protected static final SimpleDateFormat format = new SimpleDateFormat("yyyy.MM.dd 'at' HH:mm:ss z");
    
    protected boolean colored = false;
    
    protected File targetFile;
    
    protected AbstractHTMLGenerator(File target) throws Exception {
	targetFile = target;
    }
    
    abstract public void generate() throws Exception;
    
    /**
     * The stylesheet's #content rules apply to the table that startTable opens. The body is left
     * open for footer() to close.
     */
    protected void header(String title) {
	print("<html><head><title>");
	print(title);
	println("</title>");
	println("<style type=\"text/css\">body { font-family:sans-serif; font-size:10pt;} #content th { font-size:10pt; border-top: 1px #888888 solid; border-collapse: collapse; border-spacing: 0px; } #content td { font-size:9pt;} table { border: 1px #888888 solid; border-collapse: collapse; border-spacing: 0px; } #content td { border-top: 1px #888888 solid; border-collapse: collapse; border-spacing: 0px; }</style></head>");
	print("<body>");
    }
    
    protected void title(String title) {
    }
    
    protected void startTable() {
	out.println("<table id=\"content\" width=100% cellpadding=3>");
	colored = false;
    }
    
    protected void endTable() {
	out.println("</table>");
    }
    
    protected void addTableHeading(String anchor, String title, int colspan) {
	out.print("<tr bgcolor=#6688cc><td align=left colspan=");
	out.print(colspan);
	print("><font size=1>&nbsp;<br></font><font size=+1 color=white><b><a name=\"{0}\">", anchor);
	out.print(title);
	out.println("</a></b></font><font size=1><br>&nbsp;</font></td></tr>");
    }
    
    protected void addTableHeading(String anchor, String title, String info, int colspan) {
	out.print("<tr bgcolor=#6688cc><td align=left colspan=");
	out.print(colspan);
	out.print("><table style='border: 0px; margin-top: 8px; margin-bottom: 9px;' cellspacing=0 cellpadding=0 border=0 width=100%><tr><td align=left style='border-top: 0px;'>");
	print("<font size=+1 color=white><b><a name=\"{0}\">", anchor);
	out.print(title);
	out.print("</a></b></font>");
	out.print("</td><td align=right style='border-top: 0px; padding-right: 5px;'><font size=+1 color=#cfcfff><i>");
	out.print(info);
	out.println("</i></font></td></tr></table></td></tr>");
    }
    
    protected void startHeadersRow() {
	// startDataRow reads the flag before flipping it, so setting it here shades the first data row
	// after a header row. startTable resets it to false, so a table without a header row starts
	// plain, then shaded, then plain.
	colored = true;
	out.print("<tr>");
    }
    
    protected void addHeaderCell(String title, Alignment align) {
	out.print("<th align=");
	out.print(align.name().toLowerCase());
	out.print(">");
	out.print(title);
	out.print("</th>");
    }
    
    protected void stopHeadersRow() {
	out.println("</tr>");
    }
    
    protected void startDataRow() {
	if (colored) {
	    out.print("<tr bgcolor='#eeeeee'>");
	} else {
	    out.print("<tr>");
	}
	colored = !colored;
    }
    
    protected void addNumberCell(long i) {
	// Zero is shown as a grey 0. Other values use default-locale grouping, so 1234567 prints as
	// 1,234,567 in an English locale.
	if (i == 0) {
	    out.print("<td nowrap align=left><font color=#888888>0</font></td>");
	} else {
	    out.print("<td nowrap align=left>");
	    out.print(NumberFormat.getInstance().format(i));
	    out.print("</td>");
	}
    }
    
    protected void addBytesCell(long i) {
	out.print("<td nowrap align=left>");
	out.print(formatSize(i));
	out.print("</td>");
    }
    
    protected void addDateCell(Date d, SimpleDateFormat format) {
	out.print("<td nowrap align=left>");
	out.print(format.format(d));
	out.print("</td>");
    }
    
    protected void addDateCell(long millis) {
	out.print("<td nowrap align=left>");
	out.print(formatDate(millis));
	out.print("</td>");
    }
    
    protected void addDateCell(Date date) {
	out.print("<td nowrap align=left>");
	out.print(formatDate(date));
	out.print("</td>");
    }
    
    protected void addLabelCell(String value) {
	out.print("<td nowrap align=left valign=top><strong>");
	out.print(value);
	out.print("</strong></td>");
    }
    
    protected void addTextCell(String value, Alignment align, boolean fillLine) {
	addTextCell(value, align, fillLine, 1, true);
    }
    
    /**
     * The value is written without escaping, which lets callers pass markup such as the link built
     * by addLinkCell. The colspan attribute is written only when it is above 1.
     */
    protected void addTextCell(String value, Alignment align, boolean fillLine, int colspan, boolean noWrap) {
	out.print("<td ");
	if (fillLine) {
	    out.print("width=100% ");
	}
	if (noWrap) {
	    out.print("nowrap ");
	}
	out.print("align=");
	out.print(align.name().toLowerCase());
	if (colspan > 1) {
	    out.print(" colspan=");
	    out.print(colspan);
	}
	out.print(">");
	out.print(value);
	out.print("</td>");
    }
    
    protected void addElapsedCell(long elapsed) {
	out.print("<td nowrap align=left>");	
	out.print(formatElapsed(elapsed));
	out.print("</td>");
    }
    
    protected void addEmptyCell(boolean fillLine, Alignment align) {
	out.print("<td ");
	if (fillLine) {
	    out.print("width=100% ");
	}
	out.print("nowrap align=");
	out.print(align.name().toLowerCase());
	out.print("><font color=#888888>n/a</font></td>");	
    }
    
    protected void addSpacingCell(boolean fillLine, Alignment align) {
	out.print("<td ");
	if (fillLine) {
	    out.print("width=100% ");
	}
	out.print("nowrap align=");
	out.print(align.name().toLowerCase());
	out.print(">&nbsp;</td>");	
    }
    
    /**
     * MessageFormat formats the number with locale grouping, so 50 yields width=50%.
     */
    protected void addPaddingCell(int percent) {
	print("<td width={0}% nowrap>&nbsp;</td>", percent);
    }
    
    protected void stopDataRow() {
	println("</tr>");
    }

    protected void footer() {
	println("</body></html>");
    }
    
    /**
     * Must precede every other output method, since out stays null until here. FileWriter replaces
     * any existing content of the file.
     */
    protected void open() throws Exception {
	out = new PrintWriter(new BufferedWriter(new FileWriter(targetFile)));
    }
    
    /**
     * MessageFormat runs only when arguments are given, so text without arguments prints
     * literally, braces and apostrophes included. With arguments, single quotes in the pattern act
     * as MessageFormat escapes.
     */
    protected void print(String format, Object...objects) {
	if (objects != null && objects.length > 0) {
	    out.print(MessageFormat.format(format, objects));
	} else {
	    out.print(format);
	}
    }
    
    protected void println(String format, Object...objects) {
	if (objects != null && objects.length > 0) {
	    out.println(MessageFormat.format(format, objects));
	} else {
	    out.println(format);
	}
    }
    
    /**
     * Closing flushes the BufferedWriter; until then the end of the page may not have reached the
     * file.
     */
    protected void close() throws Exception {
	out.close();
    }
    
    protected void addLinkCell(String title, String url) {
	addTextCell("<a href=\"" + url + "\">" + title + "</a>", Alignment.LEFT, true);
    }
    
    protected String formatDate(long millis) {
	return format.format(new Date(millis));
    }
    
    protected String formatDate(Date date) {
	return format.format(date);
    }
    
    /**
     * Integer division drops the sub-second part. From one day up the form is days plus h:mm:ss:
     * 90061000 gives 90061 s, which is 1 day, 1 hour, 1 minute and 1 second, printed as 1 days
     * 1:01:01. Below a day, hours appear only when non-zero: 3725000 gives 1 hours 2 minutes 5
     * seconds.
     */
    protected String formatElapsed(long elapsed) {
	long seconds = elapsed / 1000;
	long days = seconds / 86400;
	seconds -= days * 86400;
	long hours = seconds / 3600;
	seconds -= hours * 3600;
	long minutes = seconds / 60;
	seconds -= minutes * 60;
	StringBuffer buf = new StringBuffer();
	if (days > 0) {
	    buf.append(String.valueOf(days));
	    buf.append(" days ");
	    buf.append(String.valueOf(hours));
	    buf.append(':');
	    if (minutes < 10) {
		buf.append('0');
	    }
	    buf.append(String.valueOf(minutes));
	    buf.append(':');
	    if (seconds < 10) {
		buf.append('0');
	    }
	    buf.append(String.valueOf(seconds));
	    return buf.toString();
	} else {
	    if (hours > 0) {
		buf.append(String.valueOf(hours));
		buf.append(" hours ");
	    }
	    buf.append(String.valueOf(minutes));
	    buf.append(" minutes ");
	    buf.append(String.valueOf(seconds));
	    buf.append(" seconds");
	}	
	return buf.toString();
    }
    
    /**
     * Above 1000000 the size is divided by 1024*1024, and above 1000 by 1024, with up to three
     * fraction digits from the default NumberFormat. For example, 1500 gives 1500/1024 =
     * 1.46484375, printed as 1.465 KB in an English locale. Values of 1000 and below print without
     * a unit.
     */
    protected String formatSize(long i) {
	if (i > 1000000) {
	    return NumberFormat.getInstance().format(i / (1024.0 * 1024)) + " MB";
	} else if (i > 1000) {
	     return NumberFormat.getInstance().format(i / (1024.0)) + " KB";	    
	} else {
	    return NumberFormat.getInstance().format(i);
	}
    }
    
    /**
     * Ampersands are replaced first so that entities added afterwards are not escaped again.
     * Carriage returns are dropped and each newline becomes a br tag. Each pair of spaces becomes
     * two non-breaking spaces, so a, three spaces, b becomes a&nbsp;&nbsp; b.
     */
    protected String encodeString(String str) {
	return str.trim().replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\r", "").replace("\n", "<br/>\n").replace("  ", "&nbsp;&nbsp;");
    }
}
