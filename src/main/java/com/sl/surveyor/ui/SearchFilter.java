/*
 * Matches named objects against a comma-separated filter string. Each non-empty part becomes a
 * regular expression, with '*' turned into '.*' unless full regex is on, and is case-insensitive
 * unless case-sensitive is set. filterItems rebuilds the patterns from the current fields on each
 * call, so setter changes apply on the next call. It keeps items whose whole name matches any
 * pattern, and stops early once a size limit is reached.
 */
package com.sl.surveyor.ui;

import com.sl.surveyor.data.AnObjectInterface;
import com.sl.surveyor.utils.StringUtils;
import com.sl.util.Utils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SearchFilter {
	String filterStr;
	boolean fullRegex;
	boolean caseSensitive;
	boolean userDefined;
	Integer sizeLimit;
	
	public SearchFilter(String filterStr, boolean fullRegex, boolean caseSensitive, Integer sizeLimit) {
		this.filterStr = filterStr;
		this.fullRegex = fullRegex;
		this.caseSensitive = caseSensitive;
		userDefined = false;
		this.sizeLimit = sizeLimit;
		
		
		createFilterPatterns();
	}
	
	/**
	 * A null source gives an empty, case-insensitive, unlimited filter.
	 */
	public SearchFilter(SearchFilter other) {
		if (other != null) {
			this.filterStr = other.filterStr;
			this.fullRegex = other.fullRegex;
			this.caseSensitive = other.caseSensitive;
			this.userDefined = other.userDefined;
			this.sizeLimit = other.sizeLimit;
		} else {
			this.filterStr = "";
			this.fullRegex = false;
			this.caseSensitive = false;
			this.userDefined = false;
			this.sizeLimit = null;
		}
	}

	public String getText() { 
		return filterStr;
	}
	
	public void setFilterStr(String filterStr) { 
		this.filterStr = filterStr;
	}
	
	public boolean isFullRegex() {
		return fullRegex;
	}

	public void setFullRegex(boolean fullRegex) {
		this.fullRegex = fullRegex;
	}

	public boolean isCaseSensitive() {
		return caseSensitive;
	}

	public void setCaseSensitive(boolean caseSensitive) {
		this.caseSensitive = caseSensitive;
	}
	
	/**
	 * Unlike the copy constructor, this leaves userDefined as it was.
	 */
	public void copy(SearchFilter other) {
		this.caseSensitive = other.caseSensitive;
		this.fullRegex = other.fullRegex;
		this.filterStr = other.filterStr;
		this.sizeLimit = other.sizeLimit;
	}
	
	@Override 
	public boolean equals(Object obj) {
		if (obj == this)
			return true;
		
		if (!(obj instanceof SearchFilter))
			return false;
		
		SearchFilter other = (SearchFilter)obj;
		
		// userDefined is not part of equality.
		return filterStr.equals(other.filterStr) && caseSensitive == other.caseSensitive && fullRegex == other.fullRegex
			&& Utils.equals(sizeLimit, other.sizeLimit);
	}
	
	/**
	 * Returns null rather than an empty set when no part yields a pattern, which filterItems
	 * treats as "pass everything". For example, "a*, ,B*" splits into "a*", " " and "B*". The
	 * blank part is skipped, and the result is "a.*" and "B.*". An invalid regular expression
	 * makes Pattern.compile throw PatternSyntaxException.
	 */
	private Collection<Pattern> createFilterPatterns(String filterStr, boolean fullRegex) {
		Collection<Pattern> ret = new HashSet<Pattern>();
		
		if (filterStr != null && filterStr.trim().length() > 0) {
			String parts[] = filterStr.split(",");
			
			for (String f: parts) {
				f = f.trim();
				
				if (f.length() > 0) {
					if (!fullRegex)
						f = StringUtils.strReplace(f, "*", ".*"); // replace default wildcard char '*' to '.*' for regex
					
					// "*" with all regex allowed produces string ".*"
					// as a special optimization we don't create a pattern instance for this
					// since it let's everything pass without failing.
					if (!f.equals(".*")) { 
						// Reads the field, not a parameter, so the current case setting applies.
						int flags = isCaseSensitive() ? 0 : Pattern.CASE_INSENSITIVE;
						ret.add(Pattern.compile(f, flags));
					}
				}
			}
		}
		
		if (ret.isEmpty())
			return null;
		else
			return ret;
	}

	public Collection<Pattern> createFilterPatterns() {
		return createFilterPatterns(filterStr, fullRegex);
	}
	
	public List<AnObjectInterface> filterItems(Collection<? extends AnObjectInterface> items) {
		List<AnObjectInterface> ret = new ArrayList<AnObjectInterface>();
		
		Collection<Pattern> filterPatterns = createFilterPatterns();
		
		if (filterPatterns != null) {
			for (AnObjectInterface o : items) {
				for (Pattern p : filterPatterns) {
					// matches() needs the whole name to match, so "a.*" accepts "abc" but "b" does
					// not.
					Matcher m = p.matcher(o.getName());
					
					if (m.matches()) {
						ret.add(o);
						break;
					}
				}
				
				// Checked after each item, so at most sizeLimit items are returned.
				if (sizeLimit != null && ret.size() == sizeLimit.intValue()) {
					break;
				}
			}
		} else {
			// No patterns means every item passes, in input order.
			ret = new ArrayList<AnObjectInterface>();
			
			if (sizeLimit != null) {
				for (AnObjectInterface o : items) {
					ret.add(o);
					
					if (ret.size() == sizeLimit.intValue())
						break;
				}
			} else {
				ret.addAll(items);
			}
		}
	
		return ret;
	}

	public boolean isUserDefined() {
		return userDefined;
	}

	public void setUserDefined(boolean userDefined) {
		this.userDefined = userDefined;
	}
	
	@Override
	public String toString() {
		return "(" + filterStr + "," + (caseSensitive ? "case-sensitive," : "") + (fullRegex ? "full" : "");
	}

	public Integer getSizeLimit() {
		return sizeLimit;
	}
}
