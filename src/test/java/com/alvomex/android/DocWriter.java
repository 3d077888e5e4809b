/*
 * Builds a document as bytes for the tests, using DataOutputStream (big-endian numbers, writeUTF
 * strings with a 2-byte length). Each section call encodes its rows into a body and appends the
 * tag, the body length and the body to the shared sections buffer. bytes() writes the header
 * fields, the total section length, every section in call order and "_EOD". bundled() builds a
 * two-page document this way, and main writes it into the app's assets.
 */
package com.alvomex.android;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes .jmm documents for the tests: the version 67 header, then the sections in the order
 * they are added (_FNT, _V, _C, _S, the main _T, then one _T per page).
 * main() writes the bundled src/main/assets/Ctmanmobile.jmm.
 */
public class DocWriter {
	/**
	 * Sections are only appended, never cleared, so bytes() may be called again and returns all
	 * sections added so far.
	 */
	private final ByteArrayOutputStream sections = new ByteArrayOutputStream();
	private final int width, height, mode, color;
	private final String background;
	/**
	 * A fixed value keeps the written bytes identical from run to run.
	 */
	public long generated = 1700000000000L;
	public String title = "Test";

	public DocWriter(int width, int height, int mode, int color, String background) {
		this.width = width; this.height = height; this.mode = mode; this.color = color; this.background = background;
	}

	/** Adds a section; each row is written under the tag id + "_I". */
	public DocWriter section(String id, String[]... rows) throws IOException {
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(body);
		for (String[] row : rows) {
			// For example, row("t1", "20,30,280,40,1") in section "_S" is written as "_S_I", "t1",
			// "20,30,280,40,1".
			out.writeUTF(id + "_I");
			for (String cell : row) out.writeUTF(cell);
		}
		// The closing marker goes into the body before its size is taken, so the length written
		// below counts it.
		out.writeUTF("_EFP");
		DataOutputStream s = new DataOutputStream(sections);
		s.writeUTF(id);
		// The length counts only the body bytes, not the tag or this int.
		s.writeInt(body.size());
		body.writeTo(s);
		return this;
	}

	public byte[] bytes() throws IOException {
		ByteArrayOutputStream doc = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(doc);
		out.writeByte('G');
		out.writeByte(67);
		out.writeLong(generated);
		out.writeUTF("<root><appTitle>" + title + "</appTitle></root>");
		// writeShort keeps only the low 16 bits of width and height.
		out.writeShort(width);
		out.writeShort(height);
		out.writeInt(1000000000);
		out.writeByte(mode);
		out.writeInt(color);
		out.writeUTF(background);
		// This is the byte length of all sections, at least 1; with no sections it writes 1 and no
		// section bytes follow.
		out.writeInt(Math.max(1, sections.size()));
		sections.writeTo(out);
		out.writeUTF("_EOD");
		return doc.toByteArray();
	}

	public static String[] row(String... cells) {
		return cells;
	}

	/** The bundled document: two pages under an excl; the button on page 1 goes to page 2. */
	public static byte[] bundled() throws IOException {
		String text = "FontFamily:FACE_PROPORTIONAL;Alignment:center;";
		// The canvas is 320x480 with mode 30, that colour and no background image.
		DocWriter w = new DocWriter(320, 480, 30, 0xFFFFFFEE, "");
		w.title = "Ctmanmobile";
		w.section("_C",
				row("Text", "t1", text + "FontSize:20;FontStyle:bold;LinePaint:222222", "Welcome"),
				row("Image", "i1", "FileName:Res/logo.png;fit:rescaling"),
				row("Rectangle", "b1", "FillPaint:008800;LinePaint:004400;LineWidth:2"),
				row("Text", "t2", text + "FontSize:16;LinePaint:ffffff", "Next page"),
				row("Text", "t3", text + "FontSize:20;FontStyle:bold;LinePaint:222222", "Page 2"),
				row("Ellipse", "e1", "FillPaint:3366cc;LinePaint:000000;LineWidth:2"));
		// The first four numbers are position and size. b1 spans 60,300 to 260,360 and t2 (60,315,
		// 200x30) lies inside it, so the label sits on the button.
		w.section("_S",
				row("t1", "20,30,280,40,1"),
				row("i1", "110,100,100,100,2"),
				row("b1", "60,300,200,60,3"),
				row("t2", "60,315,200,30,4"),
				row("t3", "20,30,280,40,1"),
				row("e1", "60,120,200,150,2"));
		// The timing tree: root par, then an excl "pages", then page1 beginning at 0 and page2
		// with an indefinite begin, so only page1 shows when the document opens.
		w.section("_T",
				row("par", "0:indefinite:", "root", ""),
				row("excl", "0:indefinite:", "pages", "root"),
				row("par", "0:indefinite:", "page1", "pages"),
				row("par", "indefinite:indefinite:", "page2", "pages"));
		// A page section opens with a row holding only the page id. The rectangle b1 and its label
		// t2 both carry the extra cell naming page2, so touching either one leads to page 2.
		w.section("_T",
				row("page1"),
				row("t1", "0:indefinite:", "eTitle", "page1"),
				row("i1", "0:indefinite:", "eLogo", "page1"),
				row("b1", "0:indefinite:", "eButton", "page1", "0:205$page2"),
				row("t2", "0:indefinite:", "eLabel", "page1", "0:205$page2"));
		w.section("_T",
				row("page2"),
				row("t3", "0:indefinite:", "ePage2", "page2"),
				row("e1", "0:indefinite:", "eEllipse", "page2"));
		return w.bytes();
	}

	public static void main(String[] args) throws IOException {
		// The path is relative, so main must run from the project root.
		try (FileOutputStream out = new FileOutputStream("src/main/assets/Ctmanmobile.jmm")) {
			out.write(bundled());
		}
	}
}
