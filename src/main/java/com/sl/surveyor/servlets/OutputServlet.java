/*
 * Serves one-shot downloads of text that other code places in the session under OUTPUT_CONTENT.
 * doGet takes and removes that text, sets the content type and attachment filename from request
 * parameters, and writes the text to the response.
 */
package com.sl.surveyor.servlets;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

public class OutputServlet extends HttpServlet {

	/** Serialization UID. */
	private static final long serialVersionUID = 1L;

	public static final String OUTPUT_CONTENT = "output-content";

	public static final String CONTENT_TYPE = "contentType";

	public static final String FILENAME = "filename";

	@Override
	protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		// The text is removed before it is written, so a repeated request gets an empty 200
		// response. The same happens when nothing was stored; getSession() creates a session if
		// none exists.
		HttpSession session = req.getSession();
		String content = (String) session.getAttribute(OUTPUT_CONTENT);
		session.removeAttribute(OUTPUT_CONTENT);

		if (content != null) {
			String contentType = req.getParameter(CONTENT_TYPE);
			if (contentType != null) {
				resp.setContentType(contentType);
			}

			String contentDisp = "attachment";

			String filename = req.getParameter(FILENAME);
			if (filename != null) {
				// The filename is appended as given, without quoting or encoding.
				contentDisp += ";filename=" + filename;
			}

			resp.setHeader("Content-disposition", contentDisp);

			PrintWriter writer = resp.getWriter();
			writer.write(content);
			writer.close();
		}
	}
}
