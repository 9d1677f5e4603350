/*
 * Reads a text file from the reports directory and returns its contents as Html. The file property
 * is checked for presence and "..", expanded as a template against the evaluation context, and
 * resolved under App.getReportsDir(). It is then checked with isWithin before being read line by
 * line.
 */
package com.sl.surveyor.functions.impl;

import com.sl.surveyor.App;
import com.sl.surveyor.data.Data;
import com.sl.surveyor.data.Html;
import com.sl.surveyor.functions.EvaluationException;
import com.sl.surveyor.functions.Function;
import com.sl.surveyor.functions.FunctionDef;
import com.sl.surveyor.functions.PropertyDef;
import com.sl.surveyor.utils.StringUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class IncludeFunction extends SimpleFunction {

	public IncludeFunction(List<Function> inputs, Map<String,PropertyDef> props, FunctionDef def) {
		super(inputs,props,def);
	}
	
	@Override
	public Data evaluateEx(Map evalContext) throws EvaluationException {
		
		String file = (String) getPropertyValue("file");
		if(file==null) {
			throw new EvaluationException(this,"You must specify a file for the include function.");
		}
		
		// This check runs on the raw specification before templating; the canonical-path check
		// below covers the expanded name.
		if(file.indexOf("..")>-1) {
			throw new EvaluationException(this,"Error: '..' is not permitted within file specifications.");
		}
		
		// make the evaluation context keys safe for use in the template
		Map<String,Object> params = new HashMap<String,Object>();
		Iterator it = evalContext.keySet().iterator();
		while(it.hasNext()) {
			String key = (String) it.next();
			Object entry = evalContext.get(key);
			if(entry!=null) {
				String safeKey = key.replaceAll("@", "_");
				params.put(safeKey, entry);
				// Both key forms are stored, the second with hyphens and spaces also turned into
				// underscores, so "run-id@x" can be reached as "run-id_x" or "run_id_x".
				params.put(safeKey.replaceAll("[@\\- ]", "_"), entry);
			}
		}

		String filename = StringUtils.applyTemplate(file, "IncludeFunction filename", params);
		File includeFile = new File(App.getReportsDir(),filename);
		boolean inReportsDir;
		try {
			inReportsDir = isWithin(new File(App.getReportsDir(),"."), includeFile);
		} catch (IOException e) {
			throw new EvaluationException(this,"Exception caught reading "+filename+" - "+e.getMessage());
		}
		if(!inReportsDir) {
			throw new EvaluationException(this,"Error: file specifications must stay within the reports directory.");
		}
		String template = "";
		try { 	
			BufferedReader reader = new BufferedReader(new FileReader(includeFile));
			
			StringBuffer sb = new StringBuffer();
			String line;
			while((line=reader.readLine())!=null) {
				// Every line gets a trailing newline, so a two-line file gives "a\nb\n" and an
				// empty file gives an empty template.
				sb.append(line+"\n");
			}
			reader.close();
			template = sb.toString();

		} catch (Exception e) {
			throw new EvaluationException(this,"Exception caught reading "+filename+" - "+e.getMessage());
		}

		return new Html("", null, null, "", template);
	}

	/**
	 * Canonical paths resolve "." segments and symbolic links. The added separator stops
	 * "/reports2/x" from passing for base "/reports". A target equal to the base itself returns
	 * false.
	 */
	private static boolean isWithin(File base, File target) throws IOException {
		String basePath = base.getCanonicalPath();
		String targetPath = target.getCanonicalPath();
		if(!basePath.endsWith(File.separator)) {
			basePath = basePath + File.separator;
		}
		return targetPath.startsWith(basePath);
	}

	@Override
	public String getName() {
		return "include";
	}


}
