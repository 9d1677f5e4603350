/*
 * Points catalina.home at a temporary folder holding a current log of two lines and a rolled-over
 * .1 file of three. The test calls the get-logs handler directly, with no broker involved. The
 * last four lines must come from both files, oldest first, and the system property is restored
 * after each test.
 */
package com.sl.surveyor.pdr;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The data service's get-logs: the tail of <catalina.home>/logs/surveyor.log and its rolled-over file. */
public class GetLogsTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private String savedHome;

	@Before
	public void setUp() throws Exception {
		savedHome = System.getProperty("catalina.home");
		File logs = tmp.newFolder("logs");
		// Worked case for four lines: the current file gives d and e, and the other two come from
		// the end of the rolled file, b and c, so the reply is b c d e.
		Files.write(new File(logs, "surveyor.log.1").toPath(), "a\nb\nc\n".getBytes(StandardCharsets.UTF_8));
		Files.write(new File(logs, "surveyor.log").toPath(), "d\ne\n".getBytes(StandardCharsets.UTF_8));
		System.setProperty("catalina.home", tmp.getRoot().getPath());
	}

	@After
	public void tearDown() {
		// A property that was unset before the test is cleared rather than set, because
		// System.setProperty rejects a null value.
		if (savedHome == null) {
			System.clearProperty("catalina.home");
		} else {
			System.setProperty("catalina.home", savedHome);
		}
	}

	/**
	 * The handler is built with null, and the parameters are wrapped in the same request envelope
	 * a queued message carries.
	 */
	private JSONObject request(String params) throws Exception {
		String response = new DataServiceRequestHandler(null)
				.createJSONResponse("{\"request\":\"get-logs\",\"requestParams\":" + params + "}");
		return (JSONObject) new JSONParser().parse(response);
	}

	@Test
	public void lastLinesSpanTheRolledOverLog() throws Exception {
		JSONObject r = request("{\"numLines\":4}");
		assertEquals("OK", r.get("status"));
		// each line is sent JSON-escaped, ending in a literal \n
		assertEquals("b\\nc\\nd\\ne\\n", r.get("result"));
	}

	@Test
	public void aLineCountBelowOneIsAnInvalidRequest() throws Exception {
		// Zero is enough to be rejected, so the request counts as invalid before any file is read.
		assertEquals("INVALID_REQUEST", request("{\"numLines\":0}").get("status"));
	}
}
