/*
 * Moves metric definitions, with their SQL queries and filters, between modules as a zip archive.
 * exportMetrics writes metrics-export.xml, holding a module element and one metric element per
 * metric with its query and filter children, and adds version.properties. The constructor reverses
 * this: it unzips the bytes, parses that XML and rebuilds the metrics, keeping their queries and
 * filters in per-metric maps. Module name and object type are read later from the parsed document,
 * which the instance keeps.
 */
package com.sl.surveyor.data;

import com.sl.surveyor.CurrentVersion;
import com.sl.surveyor.data.source.Module;
import com.sl.surveyor.data.source.SqlQuery;
import com.sl.surveyor.data.source.SqlQueryFile;
import com.sl.surveyor.utils.FileUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.zip.ZipOutputStream;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;
import org.jdom.output.XMLOutputter;

public class MetricImport {
	Collection<Metric> metrics;
	Map<Metric, Collection<SqlQuery>> queries = new HashMap<Metric, Collection<SqlQuery>>();
	Map<Metric, Collection<SqlQuery>> filters = new HashMap<Metric, Collection<SqlQuery>>();
	Document doc = null;	
	
	public MetricImport(byte[] zippedBytes) throws Exception {
		Map<String, byte[]> zip = FileUtils.unzipToMap(zippedBytes);
		
		// The archive must contain this entry; other entries, such as version.properties, are not
		// read here.
		byte[] metricFile = zip.get("metrics-export.xml");
		if(metricFile == null) {
			throw new Exception("Could not find metrics-export.xml");
		}
		SAXBuilder builder = new SAXBuilder();
		// imported files come from outside; refuse DTDs and external entities
		builder.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
		builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		builder.setExpandEntities(false);
		doc = builder.build(new ByteArrayInputStream(metricFile));
		metrics = new ArrayList<Metric>();
		for(Element metricElem : (java.util.List<Element>) doc.getRootElement().getChildren("metric")) {
			// Metrics keep document order in the list. Queries and filters go into per-metric
			// sets, and a metric without any still gets an empty set in each map.
			Metric metric = MetricsFile.buildMetricFromElement(metricElem);	
			metrics.add(metric);
			Collection<SqlQuery> metricQueries = new HashSet<SqlQuery>();
			this.queries.put(metric, metricQueries);
			for(Element queryElem : (java.util.List<Element>) metricElem.getChildren("query")) {
				SqlQuery q = SqlQueryFile.buildQueryFromElement(queryElem);	
				metricQueries.add(q);				
			}
			Collection<SqlQuery> filterQueries = new HashSet<SqlQuery>();
			this.filters.put(metric, filterQueries);
			for(Element filterElem : (java.util.List<Element>) metricElem.getChildren("filter")) {
				SqlQuery q = SqlQueryFile.buildQueryFromElement(filterElem);	
				filterQueries.add(q);				
			}
		}		
	}
	
	

	

	public Map<Metric, Collection<SqlQuery>> getQueries() {
		return queries;
	}

	public Collection<Metric> getMetrics() {
		return metrics;
	}


	
	public String getModuleName() {
		Element modElem = doc.getRootElement().getChild("module");
		return modElem.getAttributeValue("id");			
	}
	public String getObjectType() {	
		Element modElem = doc.getRootElement().getChild("module");
		String type = modElem.getAttributeValue("type");
		
		// An archive whose module element lacks a type attribute is treated as the system object
		// type.
		if (type == null)
			type = "/system";
		
		return type;
	}
	
	
	public static byte[] exportMetrics(Module fromModule, ObjectType type, Collection<Metric> metrics)
			throws IOException {

		Document doc = new Document();
		Element root = new Element("metrics");
		doc.setRootElement(root);
		Element module = new Element("module");
		module.setAttribute("id", fromModule.getName());
		module.setAttribute("type", type.getPath());
		root.addContent(module);

		for (Metric m : metrics) {
			Element metric = MetricsFile.buildMetricElement(m);
			// Query files key metrics by path without the leading slash, so '/cpu/load' is looked
			// up as 'cpu/load'.
			String metricPath = m.getPath().substring(1);
			for (SqlQuery q : fromModule.getQueryFile().getMetricQueries(type.getPath(), metricPath)) {						
				Element query = SqlQueryFile.buildQueryElement(q);
				metric.addContent(query);						
			}
			// Filters are listed per object type, so only those whose metric path matches this
			// metric are attached. They are renamed to 'filter' so the constructor can tell them
			// apart from queries.
			for(SqlQuery q : fromModule.getQueryFile().getFilters(type.getPath())) {
				if (metricPath.equals(q.getMetricPath())) {
					Element filterQuery = SqlQueryFile.buildQueryElement(q).setName("filter");
					metric.addContent(filterQuery);
				}
			}
			root.getChildren().add(metric);
		}

		// output xml			
		XMLOutputter out = new XMLOutputter("  ", true);
		out.setEncoding("UTF-8");				
		StringWriter sw = new StringWriter();
		out.output(doc, sw);
		sw.close();
		// zip up

		ByteArrayOutputStream bout = new ByteArrayOutputStream();
		ZipOutputStream zipOut = new ZipOutputStream(bout);
		FileUtils.addZipEntry(zipOut, "metrics-export.xml", sw.toString().getBytes("UTF-8"));			
		FileUtils.addZipEntry(zipOut, "version.properties", CurrentVersion.getVersioning());
		// Closing the zip stream finishes the archive, so the byte array is complete only after
		// this call.
		zipOut.close();
		return bout.toByteArray();
	}
	
	public Map<Metric, Collection<SqlQuery>> getFilters() {
		return filters;
	}
	
}
