/*
 * Builds configured Function objects from a static registry that maps tag strings to FunctionDef
 * instances; the registry is filled once when the class loads. getFunction looks up the tag, then
 * hands the definition to getProps, which starts from copies of the definition's properties plus
 * an "id" property and applies the caller's "name=value" overrides. After that the function is
 * created from those properties and initialized. For each override value, setPropertyValue reads
 * its prefix to choose a property mode: a prompt with a default, a pick list from an inline enum,
 * a pick list from a named enum type, or a preset value. Unknown names and rejected values become
 * warnings in the caller's collection rather than exceptions, so one bad property does not stop
 * the function from being built.
 */
package com.sl.surveyor.report.store;

import com.sl.surveyor.App;
import com.sl.surveyor.data.ObjectType;
import com.sl.surveyor.data.UnavailableObjectType;
import com.sl.surveyor.functions.Function;
import com.sl.surveyor.functions.FunctionDef;
import com.sl.surveyor.functions.InvalidPropertyException;
import com.sl.surveyor.functions.NoSuchPropertyException;
import com.sl.surveyor.functions.PropEnum;
import com.sl.surveyor.functions.PropertyDef;
import com.sl.surveyor.functions.PropertyMode;
import com.sl.surveyor.functions.PropertyUtils;
import com.sl.surveyor.functions.impl.AnnotateFunctionDef;
import com.sl.surveyor.functions.impl.AppendFunctionDef;
import com.sl.surveyor.functions.impl.ArithmeticFunctionDef;
import com.sl.surveyor.functions.impl.CalendarizeFunctionDef;
import com.sl.surveyor.functions.impl.ChartFunctionDef;
import com.sl.surveyor.functions.impl.ClauseGeneratorFunctionDef;
import com.sl.surveyor.functions.impl.CombineFunctionDef;
import com.sl.surveyor.functions.impl.CommonIntervalsFunctionDef;
import com.sl.surveyor.functions.impl.ConditionalFilterFunctionDef;
import com.sl.surveyor.functions.impl.ConstantFilterFunctionDef;
import com.sl.surveyor.functions.impl.CorrelateFunctionDef;
import com.sl.surveyor.functions.impl.CountFunctionDef;
import com.sl.surveyor.functions.impl.DasFileSystemHealthAndRiskFunctionDef;
import com.sl.surveyor.functions.impl.DasGenerateAutoPredictPoliciesFunctionDef;
import com.sl.surveyor.functions.impl.DasGenerateDailyJobsFunctionDef;
import com.sl.surveyor.functions.impl.DasStartDailyRunFunctionDef;
import com.sl.surveyor.functions.impl.DasStoreUIDataControllerFunctionDef;
import com.sl.surveyor.functions.impl.DataConversionFunctionDef;
import com.sl.surveyor.functions.impl.DateCategorizationFunctionDef;
import com.sl.surveyor.functions.impl.DateContourFunctionDef;
import com.sl.surveyor.functions.impl.DateFilterFunctionDef;
import com.sl.surveyor.functions.impl.DateSplitFunctionDef;
import com.sl.surveyor.functions.impl.DoFunctionDef;
import com.sl.surveyor.functions.impl.ElseFunctionDef;
import com.sl.surveyor.functions.impl.ElseIfFunctionDef;
import com.sl.surveyor.functions.impl.EmailFunctionDef;
import com.sl.surveyor.functions.impl.ForEachFunctionDef;
import com.sl.surveyor.functions.impl.ForecastingFunctionDef;
import com.sl.surveyor.functions.impl.GetDataFunctionDef;
import com.sl.surveyor.functions.impl.GetGroupDataFunctionDef;
import com.sl.surveyor.functions.impl.GetInstanceDataFunctionDef;
import com.sl.surveyor.functions.impl.GetObjectDataFunctionDef;
import com.sl.surveyor.functions.impl.GetSpreadsheetDataFunctionDef;
import com.sl.surveyor.functions.impl.GetSqlDataFunctionDef;
import com.sl.surveyor.functions.impl.IChartFunctionDef;
import com.sl.surveyor.functions.impl.IfFunctionDef;
import com.sl.surveyor.functions.impl.InFunctionDef;
import com.sl.surveyor.functions.impl.IncludeFunctionDef;
import com.sl.surveyor.functions.impl.InstanceFilterFunctionDef;
import com.sl.surveyor.functions.impl.IntervalFilterFunctionDef;
import com.sl.surveyor.functions.impl.KpiCalculateChargebackAllocationFunctionDef;
import com.sl.surveyor.functions.impl.KpiCalculateChargebackUtilizationFunctionDef;
import com.sl.surveyor.functions.impl.KpiCalculateEfficiencyFunctionDef;
import com.sl.surveyor.functions.impl.KpiCalculateReclamationFunctionDef;
import com.sl.surveyor.functions.impl.KpiDeleteDataFunctionDef;
import com.sl.surveyor.functions.impl.KpiStoreDataFunctionDef;
import com.sl.surveyor.functions.impl.LinearProjectionFunctionDef;
import com.sl.surveyor.functions.impl.ListFilterFunctionDef;
import com.sl.surveyor.functions.impl.LoadFunctionDef;
import com.sl.surveyor.functions.impl.LoopFunctionDef;
import com.sl.surveyor.functions.impl.ManageDataFunctionDef;
import com.sl.surveyor.functions.impl.ModelExportFunctionDef;
import com.sl.surveyor.functions.impl.PercentileFilterFunctionDef;
import com.sl.surveyor.functions.impl.PercentileValueFunctionDef;
import com.sl.surveyor.functions.impl.PropertyFunctionDef;
import com.sl.surveyor.functions.impl.ProphetFunctionDef;
import com.sl.surveyor.functions.impl.RangeCategorizationFunctionDef;
import com.sl.surveyor.functions.impl.RangeFilterFunctionDef;
import com.sl.surveyor.functions.impl.RateFunctionDef;
import com.sl.surveyor.functions.impl.ReportWriterFunctionDef;
import com.sl.surveyor.functions.impl.SaveFunctionDef;
import com.sl.surveyor.functions.impl.ScriptingFunctionDef;
import com.sl.surveyor.functions.impl.SelectorFunctionDef;
import com.sl.surveyor.functions.impl.SlopeFunctionDef;
import com.sl.surveyor.functions.impl.SortFunctionDef;
import com.sl.surveyor.functions.impl.StaticValueFunctionDef;
import com.sl.surveyor.functions.impl.StatsSummaryFunctionDef;
import com.sl.surveyor.functions.impl.StoreDataFunctionDef;
import com.sl.surveyor.functions.impl.SummarizeSeriesFunctionDef;
import com.sl.surveyor.functions.impl.TableFormatFunctionDef;
import com.sl.surveyor.functions.impl.TableJoinFunctionDef;
import com.sl.surveyor.functions.impl.TableLayoutFunctionDef;
import com.sl.surveyor.functions.impl.TableStyleFunctionDef;
import com.sl.surveyor.functions.impl.TableSummarizeFunctionDef;
import com.sl.surveyor.functions.impl.TemplateFunctionDef;
import com.sl.surveyor.functions.impl.ThenFunctionDef;
import com.sl.surveyor.functions.impl.ThresholdFilterFunctionDef;
import com.sl.surveyor.functions.impl.TimeAdjustFunctionDef;
import com.sl.surveyor.functions.impl.TimeFilterFunctionDef;
import com.sl.surveyor.functions.impl.TimeSummarizationFunctionDef;
import com.sl.surveyor.functions.impl.TopBottomFilterFunctionDef;
import com.sl.surveyor.functions.impl.TrendlineFunctionDef;
import com.sl.surveyor.functions.impl.VariableFunctionDef;
import com.sl.surveyor.log.EventMessage;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.TreeMap;

import org.apache.log4j.Logger;

/**
 * Factory for creating new functions
 *
 */
public abstract class FunFactory {

	/**
	 * Value prefixes read by setPropertyValue. "enum-type:" does not start with "enum:", because
	 * the fifth character differs ('-' against ':'), so the order in which the prefixes are tested
	 * does not change which branch a value takes.
	 */
	public static final String ENUM_TYPE = "enum-type:";
	public static final String ENUM = "enum:";
	public static final String PROMPT = "prompt:";
	
	/**
	 * Warnings for unknown or unsettable properties go both to this logger and to the caller's
	 * error collection; the deprecated 'shared' warning goes only to the collection.
	 */
	private static final Logger logger = Logger.getLogger(FunFactory.class.getName());

    /**
     * Public, mutable registry keyed by tag. A TreeMap with String keys sorts by tag and matches
     * tags case-sensitively, so "Chart" does not find "chart". Each tag holds a single FunctionDef
     * object that every getFunction call for that tag reuses.
     */
    public static final Map<String, FunctionDef> functions = new TreeMap<String, FunctionDef>();

    static {
        // Registration runs once, at class initialization. A second put with a tag already present
        // would silently replace the earlier definition, so every tag must be unique.
        functions.put("arithmetic", new ArithmeticFunctionDef());
        functions.put("annotation", new AnnotateFunctionDef());
        functions.put("list-filter", new ListFilterFunctionDef());
        functions.put("append", new AppendFunctionDef());
        functions.put("calendar", new CalendarizeFunctionDef());
        functions.put("clause", new ClauseGeneratorFunctionDef());
        functions.put("common-intervals", new CommonIntervalsFunctionDef());
        functions.put("combine", new CombineFunctionDef());
        functions.put("condition-filter", new ConditionalFilterFunctionDef());
        functions.put("constant-filter", new ConstantFilterFunctionDef());
        functions.put("contour", new DateContourFunctionDef());
        functions.put("convert", new DataConversionFunctionDef());
        functions.put("correlate", new CorrelateFunctionDef());
        functions.put("count", new CountFunctionDef());
        functions.put("date-categorize", new DateCategorizationFunctionDef());
        functions.put("date-filter", new DateFilterFunctionDef());
        functions.put("date-split", new DateSplitFunctionDef());
        functions.put("email", new EmailFunctionDef());
        functions.put("forecasting", new ForecastingFunctionDef());
        functions.put("for-each", new ForEachFunctionDef());
        functions.put("loop", new LoopFunctionDef());
        functions.put("in", new InFunctionDef());
        functions.put("do", new DoFunctionDef());
        functions.put("include", new IncludeFunctionDef());
    	functions.put("instance-filter", new InstanceFilterFunctionDef());
    	functions.put("interval-filter", new IntervalFilterFunctionDef());
    	functions.put("linear-projection", new LinearProjectionFunctionDef());
        functions.put("model-export", new ModelExportFunctionDef());
        functions.put("percentile", new PercentileValueFunctionDef());
        functions.put("percentile-filter", new PercentileFilterFunctionDef());
        functions.put("prophet", new ProphetFunctionDef());
        functions.put("range-categorize", new RangeCategorizationFunctionDef());
        functions.put("range-filter", new RangeFilterFunctionDef());
        functions.put("rate", new RateFunctionDef());
        functions.put("scripting", new ScriptingFunctionDef());
        functions.put("sort", new SortFunctionDef());
        functions.put("slope", new SlopeFunctionDef());
        functions.put("stats", new StatsSummaryFunctionDef());
        functions.put("static-value", new StaticValueFunctionDef());
        functions.put("summarize-series", new SummarizeSeriesFunctionDef());
        functions.put("threshold-filter", new ThresholdFilterFunctionDef());
        functions.put("table-style", new TableStyleFunctionDef());
        functions.put("table-layout", new TableLayoutFunctionDef());
        functions.put("table-format", new TableFormatFunctionDef());
        functions.put("table-summarize", new TableSummarizeFunctionDef());
        functions.put("table-join", new TableJoinFunctionDef());
        functions.put("time-filter", new TimeFilterFunctionDef());
        functions.put("time-summarize", new TimeSummarizationFunctionDef());
        functions.put("topbottom-filter", new TopBottomFilterFunctionDef());
        functions.put("trendline", new TrendlineFunctionDef());
        functions.put("report", new ReportWriterFunctionDef());
        functions.put("template", new TemplateFunctionDef());
        functions.put("variable", new VariableFunctionDef());
        // "ichart" and "chart-interactive" both resolve to IChartFunctionDef but through two
        // separate instances, so a change made to one definition's properties is not seen through
        // the other tag.
        functions.put("ichart", new IChartFunctionDef());
        functions.put("chart-interactive", new IChartFunctionDef());
        functions.put("chart", new ChartFunctionDef());
        functions.put("time-adjust", new TimeAdjustFunctionDef());
    	functions.put("property", new PropertyFunctionDef());
    	functions.put("load", new LoadFunctionDef());
    	functions.put("save", new SaveFunctionDef());
    	functions.put("get-data", new GetDataFunctionDef());
    	functions.put("get-group-data", new GetGroupDataFunctionDef());
    	functions.put("get-instance-data", new GetInstanceDataFunctionDef());
    	functions.put("get-object-data", new GetObjectDataFunctionDef());
    	functions.put("get-spreadsheet-data", new GetSpreadsheetDataFunctionDef());
    	functions.put("get-sql-data", new GetSqlDataFunctionDef());
    	functions.put("selector", new SelectorFunctionDef());
    	functions.put("if", new IfFunctionDef());
    	functions.put("then", new ThenFunctionDef());
    	functions.put("else-if", new ElseIfFunctionDef());
    	functions.put("else", new ElseFunctionDef()); 
    	
    	// The "das-" and "kpi-" tags below share the same registry and lookup path as the general
    	// functions above.
    	functions.put("das-store-data", new StoreDataFunctionDef());
    	functions.put("das-manage-data", new ManageDataFunctionDef());
    	functions.put("das-start-daily-run", new DasStartDailyRunFunctionDef());
        functions.put("das-generate-daily-jobs", new DasGenerateDailyJobsFunctionDef());
   
        functions.put("das-store-uidata-controller", new DasStoreUIDataControllerFunctionDef());
        functions.put("das-generate-autopredict-policies", new DasGenerateAutoPredictPoliciesFunctionDef());
        functions.put("das-filesystem-health-and-risk", new DasFileSystemHealthAndRiskFunctionDef());

        functions.put("kpi-store-data", new KpiStoreDataFunctionDef());

        functions.put("kpi-delete-data", new KpiDeleteDataFunctionDef());

        functions.put("kpi-calculate-efficiency", new KpiCalculateEfficiencyFunctionDef());
        functions.put("kpi-calculate-chargeback-allocation", new KpiCalculateChargebackAllocationFunctionDef());
        functions.put("kpi-calculate-chargeback-utilization", new KpiCalculateChargebackUtilizationFunctionDef());
        functions.put("kpi-calculate-reclamation", new KpiCalculateReclamationFunctionDef());

    }

    /**
     * Get the function instance matching the given name / tag
     *
     * @param tag The name / tag for a particular function type
     * @param inputs Inputs for the function
     * @param props Properties for the function, overriding defaults
     * @param errors Collects warnings raised while setting the properties
     * @return A configured function
     */
    public static Function getFunction(String tag, List<Function> inputs, String[] props,
    		Collection<EventMessage> errors) throws NoSuchPropertyException {
        // Exact, case-sensitive lookup; an unknown tag skips all property handling and falls
        // through to the null return.
        FunctionDef fd = functions.get(tag);
        if (fd != null) {
        	// Properties must be fully resolved before createInstance, because the new function
        	// receives this map directly.
        	Map<String, PropertyDef> pr = getProps(fd, props, errors);

            // The inputs are copied into a new ArrayList, so later changes to the caller's list do
            // not reach the function. A null inputs list makes the ArrayList constructor throw
            // NullPointerException.
            Function f = fd.createInstance(new ArrayList<Function>(inputs), pr);
            // initProps is called only after construction, so it sees the property map that was
            // passed to createInstance.
            f.initProps();

            return f;
        }
        // Callers must handle null for a tag that is not registered; no warning is added to errors
        // in that case.
        return null;
    }

    // Create the property list used for the function. based upon definition
    // for the FunctionDef
    private static Map<String, PropertyDef> getProps(FunctionDef fd, String[] props,
    		Collection<EventMessage> errors)  throws NoSuchPropertyException {
        // A fresh map on every call, so two functions built from the same definition never share
        // this map.
        Map<String,PropertyDef> pr = new HashMap<String,PropertyDef>();
        // The shared flag is set on the definition's own PropertyDef, which every call for this
        // tag reuses. The map then stores what p.copy() returns rather than p itself, so the
        // per-call edits below land on that returned object.
        for (PropertyDef p : fd.getProperties()) {
            p.setShared(true);
            pr.put(p.getName(), p.copy());
        }
        // The "id" property is added after the definition's properties, so it replaces any
        // definition property also named "id". It is the one entry here that starts out not
        // shared.
        PropertyDef pd = new PropertyDef("id", PropertyDef.STRING, false, false, null);
        pd.setShared(false);
        pr.put("id", pd);

        // With null props the function gets the definition defaults plus "id", and nothing is
        // added to errors.
        if (props != null) {
            for (int i = 0; i < props.length; i++) {
                String prop = props[i];
                // The split is at the first '=': "count=5" gives name "count" and value "5", and
                // "label=a=b" gives name "label" and value "a=b". An entry with no '=' makes
                // assign -1, and substring(0, -1) then throws StringIndexOutOfBoundsException out
                // of getProps.
                int assign = prop.indexOf("=");

                String name = prop.substring(0, assign);
                String value = prop.substring(assign+1);

                // Special cases: Shared, Unique, _variables
                if (name.equalsIgnoreCase("shared")) {
                    // The value given for 'shared' is ignored; the only effect is the warning.
                    String msg = "In function " + fd.getName() + ", 'shared' is a deprecated property";
                    errors.add (new EventMessage(EventMessage.Type.WARN, new Date(), msg));

                }
                else if (name.equalsIgnoreCase("unique")) {
                    // 'unique' takes a comma-separated list of property names and marks each one
                    // not shared. Every listed name must already be a key in pr, or pr.get returns
                    // null and setShared throws.
                    StringTokenizer st = new StringTokenizer(value, ",");
                    while (st.hasMoreTokens()) {
                        String sval = st.nextToken();

                        // The alias "system" is stored under "object": "unique=system,id" marks
                        // the "object" and "id" properties as not shared.
                        if (sval.equals("system")) {
                            sval = "object";
                        }

                        PropertyDef p = pr.get(sval);
                        p.setShared(false);
                        pr.put(sval, p);
                    }
                }
                else if (name.equalsIgnoreCase("_variables")) {
        	       // '_variables' takes a comma-separated list of existing property names and
        	       // flags each one as a variable. As with 'unique', each name must already exist
        	       // in pr.
        	       StringTokenizer st = new StringTokenizer(value, ",");
        	       while (st.hasMoreTokens()) {
        		        String sval = st.nextToken();
        		        PropertyDef p = pr.get(sval);
        		        p.setVariable(true);
        		        pr.put(sval, p);
        	        }
                }
                else {
                    // A name missing from the definition's properties (and not "id") is reported
                    // and skipped; the remaining entries are still processed.
                    PropertyDef p = pr.get(name);
                    if (p == null) {
                    	// The regex strips "Def" only at the end of the definition name, so a name
                    	// "CountDef" appears as "Count" in the message, while other messages below
                    	// use the full name.
                    	String msg = "Function '" + fd.getName().replaceAll("Def$", "") + "' has invalid property '" + name + 
                    			"' (" + name + " = " + value + ") - ignoring";
                    	errors.add (new EventMessage(EventMessage.Type.WARN, new Date(), msg));
                      	logger.warn(msg);
                    }
                    else {
                    	// The three catch branches differ only in message: an
                    	// InvalidPropertyException is reported as the value being left empty, and
                    	// any other exception reports its own message. In each case processing
                    	// continues with the next entry.
                    	try {
                            setPropertyValue(p, value);
                    	} catch (InvalidPropertyException ipe) {
                    		String msg = fd.getName() + "." + p.getName() + " could not be set to '" + value + 
                            		"'. It has been left empty";
                    		errors.add (new EventMessage(EventMessage.Type.WARN, new Date(), msg));
                        	logger.warn(msg);
                    	} catch (IllegalStateException e) {
                    		String msg = fd.getName() + "." + p.getName() + " - " + e.getMessage();
                    		errors.add (new EventMessage(EventMessage.Type.WARN, new Date(), msg));
                        	logger.warn(msg);
                    	} catch (Exception e) {
                    		String msg = fd.getName() + "." + p.getName() + " - " + e.getMessage();
                    		errors.add (new EventMessage(EventMessage.Type.WARN, new Date(), msg));
                        	logger.warn(msg);
                    	}
                    	// p is already in pr under this name, so this re-stores the same object
                    	// whether setPropertyValue succeeded or threw.
                    	pr.put(name, p);
                    }
                }
            }
        }
        // The map holds every definition property, the "id" property, and every override that was
        // applied; callers see rejected overrides only through errors.
        return pr;
    }

	/**
	 * Turns one override string into a property mode and value. The value is converted with
	 * PropertyUtils.toObject, which uses p to decide how to interpret the string.
	 */
	private static void setPropertyValue(PropertyDef p, String value) throws InvalidPropertyException, IllegalStateException {
		// A null value leaves the property exactly as it was copied from the definition.
		if (value == null)
			return;
		if (value.startsWith(PROMPT)) {
            // Promptability is checked before anything on p is changed, so a rejected prompt
            // leaves the property untouched. The IllegalStateException is turned into a warning by
            // getProps.
            if (!p.isPromptable()) {
                throw new IllegalStateException("Property is not Promptable.");
            }
        	// The text after the prefix is the default shown when prompting: "prompt:10" yields
        	// default "10", converted for p's type.
        	String defValue = value.substring(PROMPT.length());
        	p.moveToMode(PropertyMode.PROMPT, PropertyUtils.toObject(p, defValue));
        }
        else if (value.startsWith(ENUM)) {
            if (!p.isPromptable()) {
                throw new IllegalStateException("Property is not Promptable.");
            }
        	// The text after "enum:" defines the pick-list entries inline; it may first be
        	// stripped of an object type path below.
        	String enumStr = value.substring(ENUM.length());
        	
        	// If an object type path is present, look it up or create an unavailable one
        	ObjectType ot = null;
        	// Only typed properties get an object type. They start from the "system" type,
        	// replaced when the enum text begins with a path.
        	if (p.isTyped()) {
        		ot = App.getData().getObjectTypes().get("system");
        		
        		// The path is the text up to the first ':'. With "/a/b:x,y" the typeStr is "/a/b"
        		// and the enum text becomes "x,y", because the +1 skips the colon. Text that lacks
        		// either a leading '/' or a ':' keeps the "system" type and is used whole.
        		if (enumStr.startsWith("/") && enumStr.contains(":")) {
        			String typeStr = enumStr.substring(0, enumStr.indexOf(":"));
        			ot = App.getData().getObjectTypes().getByPath(typeStr);
        			// A path that is not found gets an UnavailableObjectType placeholder, so the
        			// property still carries a type named after the path instead of null.
        			if (ot == null)
        				ot = new UnavailableObjectType(typeStr);  
        			
        			enumStr = enumStr.substring(typeStr.length() + 1);
        		}
        		// The object type is set before PropEnum.createEnum receives p, so the enum is
        		// built with the type already on the property.
        		p.setObjectType(ot);
        	}
        	
        	p.moveToMode(PropertyMode.PICK_LIST, PropEnum.createEnum(p, enumStr));
        }
        else if (value.startsWith(ENUM_TYPE)) {
            if (!p.isPromptable()) {
                throw new IllegalStateException("Property is not Promptable.");
            }
        	// The rest of the value is trimmed and looked up as a named enum. An unknown name
        	// leaves the property in its current mode, and no warning is raised.
        	String enumType = value.substring(ENUM_TYPE.length()).trim();
        	PropEnum e = PropertyDef.getEnum(enumType);
        	if (e != null) {
        		// Because && binds tighter than ||, the enum is accepted when its type equals the
        		// property's type, or when an OBJECTS property meets an ANOBJECT enum whose object
        		// type is present and top-level. Otherwise the brace-less if skips the mode change
        		// and nothing is reported.
        		if (p.getType() == e.getType() || 
        				p.getType() == PropertyDef.OBJECTS && e.getType() == PropertyDef.ANOBJECT && 
        					e.getObjectType() != null && e.getObjectType().isTopLevel())
        		
        		p.moveToMode(PropertyMode.PICK_LIST, e);
        	}
        }
        else {
             // Any value without a recognised prefix becomes a fixed preset, converted according
             // to p.
             p.moveToMode(PropertyMode.PRESET, PropertyUtils.toObject(p, value));
        }	
	}
	
}
