/*
 * Parses CSS3 style sheets into a DOM CSSStyleSheet with the cssparser library, turning the
 * parser's error callbacks into exceptions.
 */
package com.sl.surveyor.utils;

import java.io.IOException;
import java.io.Reader;

import org.w3c.css.sac.CSSException;
import org.w3c.css.sac.CSSParseException;
import org.w3c.css.sac.ErrorHandler;
import org.w3c.css.sac.InputSource;
import org.w3c.dom.css.CSSStyleSheet;

import com.steadystate.css.parser.CSSOMParser;
import com.steadystate.css.parser.SACParserCSS3;

/**
 * Parses style sheets (with cssparser).
 */
public final class CSSUtils {

	private CSSUtils() {
	}

	/**
	 * Parses a CSS3 style sheet.
	 *
	 * @throws CSSException (a CSSParseException with line and column) at the first syntax error
	 */
	public static CSSStyleSheet parse(Reader reader) throws IOException, CSSException {
		CSSOMParser parser = new CSSOMParser(new SACParserCSS3());
		// By default the parser would report errors and go on. Rethrowing them stops parsing at
		// the first error, so callers never get a partly parsed sheet. Warnings are still ignored.
		parser.setErrorHandler(new ErrorHandler() {
			@Override
			public void warning(CSSParseException e) throws CSSException {
				// warnings are not errors
			}

			@Override
			public void error(CSSParseException e) throws CSSException {
				throw e;
			}

			@Override
			public void fatalError(CSSParseException e) throws CSSException {
				throw e;
			}
		});
		return parser.parseStyleSheet(new InputSource(reader), null, null);
	}
}
