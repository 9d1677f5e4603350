package com.sl.surveyor.data.source;

import com.sl.surveyor.utils.StringUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class CompositeMetric{
	/**
	 * Lists from init and setMetrics are kept by reference, so prefix and suffix edits change the
	 * caller's list, which must be modifiable.
	 */
	List<String> metrics = new ArrayList<String>();
	// The rule how to mix all Metrics, e.g. $a-($b+$c)-$d

	String expression=null;
	String delimiter=null; // used to join metrics when no expression is set.

	/**
	 * @return the delimiter
	 */
	public String getDelimiter() {
		return delimiter;
	}

	/**
	 * @param delimiter the delimiter to set
	 */
	public void setDelimiter(String delimiter) {
		this.delimiter = delimiter;
	}
	
	
	/**Initialize metric
	 * @param metrics list of basic metric names
	 * @param expression metrics connector rule (like - $a-$b), or null to join all metrics with the delimiter
	 */
	public static CompositeMetric getInstance(List metrics, String expression) {
		CompositeMetric instance = new CompositeMetric();
		instance.init(metrics, expression);
		return instance;
	}

	public static CompositeMetric getInstance() {
		return new CompositeMetric();
	}

	/**
	 * Basic initialization
	 */
	public void init(List metrics, String expression) {
		this.metrics = metrics;
		this.expression = expression;
	}
	
	/** Add prefix to the metrics at the given positions
	 * @param prefix
	 * @param items
	 */
	public void addPrefix(String prefix, List<Integer> items){
  		Iterator it = items.iterator();
  		while(it.hasNext()){
  			Integer item = (Integer)it.next();
  			// Items are indexes into metrics. An out-of-range index throws, and a repeated index
  			// gets the prefix again.
  			metrics.set(item, prefix+metrics.get(item.intValue()));
  		}
	}
	
	/**
	 *  Add prefix to all metrics
	 */
	public void addPrefix(String prefix){
       	for (int i=0;i<metrics.size();i++){
       		metrics.set(i, prefix+metrics.get(i));
       	}
	}
	
	/**
	 *  Add suffix to all metrics
	 */
	public void addSuffix(String suffix){
		for (int i=0; i<metrics.size(); i++){
			metrics.set(i, metrics.get(i)+suffix);
		}
	}

	/* (non-Javadoc)
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {
	   	// Metrics are named $a, $b, ... in list order; past 26 metrics the letters run beyond 'z'.
	   	// With no expression and delimiter "+", three metrics give "$a + $b + $c".
	   	int letter = (int) 'a';
	   	Map<String,String> metricMap = new HashMap<String,String>();
	   	StringBuffer delimExpression = new StringBuffer();
	   	if (expression!=null)
	   		delimExpression.append(expression);
		for (String metric : metrics) {
			if (expression==null){
				// With no expression, the delimiter must be set, or the text "null" is placed
				// between terms.
				if(letter!='a') delimExpression.append(" "+delimiter+" $" + (char) letter);
				else delimExpression.append("$" + (char) letter);
			}
			// Each letter maps to its metric name wrapped in double quotes.
			metricMap.put(Character.toString((char) letter), "\""+metric+"\"" );
			letter += 1;
		}
		return StringUtils.applyTemplate(delimExpression.toString(), "Composite calculation", metricMap);
	}

	public List<String> getMetrics() {
		return metrics;
	}

	public void setMetrics(List<String> metrics) {
		this.metrics = metrics;
	}

	public String getExpression() {
		return expression;
	}

	public void setExpression(String expression) {
		this.expression = expression;
	}

	public void replaceMetric(int item, String metric) {
		metrics.set(item, metric);
	}
}
