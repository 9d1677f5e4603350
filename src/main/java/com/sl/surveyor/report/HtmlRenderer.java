/*
 * Converts report data objects into HTML strings. A Series is wrapped in a one-element
 * SeriesArray, a SeriesArray is turned into a TableData, and every table ends up in the
 * four-argument render. That method builds a table style from Groovy style scripts and expands the
 * heading template. It then cuts the table into mini-tables by the column and row break limits,
 * and renderTable writes each one. Styles cascade from table to header or row to cell: each level
 * copies its parent with TableStyle's copy constructor, writes it into fresh script Bindings with
 * putIntoMap, runs the global script from the application properties and then the table's own
 * scripts, and reads the result back with setFromMap. When formatting is off, cells are joined by
 * the delimiter and rows are separated by <br /> instead of table markup.
 */
package com.sl.surveyor.report;

import com.sl.surveyor.App;
import com.sl.surveyor.data.AnObject;
import com.sl.surveyor.data.Data;
import com.sl.surveyor.data.Interval;
import com.sl.surveyor.data.ReportDate;
import com.sl.surveyor.data.ReportDateRange;
import com.sl.surveyor.data.Series;
import com.sl.surveyor.data.SeriesArray;
import com.sl.surveyor.data.TableData;
import com.sl.surveyor.data.TableStyle;
import com.sl.surveyor.functions.ViewLogger;
import com.sl.surveyor.utils.DataUtils;
import com.sl.surveyor.utils.StringUtils;
import com.sl.surveyor.utils.SurveyorLinkTool;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.script.Bindings;
import javax.script.ScriptEngine;
import javax.script.ScriptException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;


/**
 * This class is responsible for converting Surveyor data objects
 * into HTML
 * 
 */
public class HtmlRenderer {
	private static final Logger logger = LoggerFactory.getLogger(HtmlRenderer.class);	

	/**
	 * Fills a variable map for the heading template and returns the expanded text, or null when
	 * there is no template or expansion throws. A group object is bound as "group". Otherwise the
	 * top-level object is bound as "object", the object itself as "instance" when its type is an
	 * instance type, and data.getGroup() as "group". "now" is always bound, and "daterange",
	 * "start" and "end" are bound only when the data has an interval.
	 */
	private static String parseHeading( Data data, String optsHeading ) {
	    String heading = null;
	    if( optsHeading != null ) {
	        Map<String,Object> p = new HashMap<String,Object>();
	        
	        // work out what to put in 'p' under the label 'object'
	        if( data.getObject() != null ) {
	            if( data.getObject().getType().isGroup() ) {
	                p.put("group", data.getObject());
	            } else {
	                AnObject anObj = data.getObject();
	                AnObject topLevelObj = anObj.getTopLevel();
	                if( topLevelObj != null ) {
	                    p.put("object", topLevelObj);
	                    // The same top-level object is also bound under its type's name, so a
	                    // template can refer to it either generically or by type.
	                    p.put(topLevelObj.getType().getName(), topLevelObj);
	                }
	                
	                if( anObj.getType().isInstance() ) {
	                    p.put("instance", anObj);
	                }
	                
	                Object group = data.getGroup();
	                if( group != null ) {
	                    p.put("group", group);
	                }
	            }
	        } else {
	            logger.warn("Unable to get data Object for processing, skipping...");
	        }
	        
	        p.put("now", new ReportDate());
	        
	        Interval ivl = data.getInterval();
	        if( ivl != null ) {
	            p.put("daterange", new ReportDateRange(ivl.getStart(), ivl.getEnd()));
	            p.put("start", new ReportDate(ivl.getStart()) );
	            p.put("end", new ReportDate(ivl.getEnd()) );
	        }
	        
	        try {
	            // Any exception from the template leaves heading null, so renderTable then writes
	            // no heading row at all.
	            heading = StringUtils.applyTemplate( optsHeading, "report_variables", p );
            } catch( Exception e ) {
	            // Template errors are ignored here; the heading stays null
            }
	    }
	    return heading;
	}
	
	/**
	 * Output HTML for a Series object
	 * @param s the Series object
	 * @param vl the ViewLogger to write errors too
	 * @return the HTML 
	 */
	public static String render( Series s, ViewLogger vl ) {
		// The one-element array takes the series' name and attributes, so a single series is
		// tabulated exactly like an array of series.
		SeriesArray sa = new SeriesArray( s.getName(), new Series[]{s} );
		sa.setAttributes(s);
		try {
	        // Exceptions are turned into a message string that is returned as the HTML, so callers
	        // get text rather than an exception.
	        return render( sa, vl );
        } catch (Exception e) {
	        e.printStackTrace();
	        return "Error displaying series: "+e.getMessage();
        }
	}

	
	/**
	 * Output HTML for a SeriesArray object
	 * @param sa
	 * @param vl the ViewLogger for processing/errors
	 * @return the HTML
	 */
	public static String render( SeriesArray sa, ViewLogger vl ) {
		try {
			// toTable(false, null) builds the table, which is then rendered with default
			// FormatOptions and config styles.
			return render( sa.toTable(false, null), vl ); 
        } catch (Exception e) {
	        e.printStackTrace();
	        return "Error displaying series: "+e.getMessage();
        }
	}
	
	/**
	 * Output HTML for any data object 
	 * @param data
	 * @param vl the ViewLogger
	 * @return the HTML
	 */
	public static String render( Data data, ViewLogger vl ) {
		// Picks the overload by runtime type. Any other Data type renders itself through
		// toString(vl).
		if( data instanceof TableData ) {
			return render( (TableData) data, vl );
		} else if( data instanceof Series ) {
			return render( (Series) data, vl );
		} else if( data instanceof SeriesArray ) {
			return render( (SeriesArray) data, vl );
		}
		return data.toString(vl);
	}
	
	
	/**
	 * Output HTML for a TableData object with the default formatting options
	 * @param table
	 * @param vl the ViewLogger
	 * @return the HTML
	 */
	public static String render( TableData table, ViewLogger vl ) {
		return render( table, new FormatOptions(), vl);
	}
	
	/**
	 * Output HTML for a TableData object with the supplied formatting options
	 * @param table
	 * @param opts the FormatOptions
	 * @param vl the ViewLogger
	 * @return the HTML
	 */
	public static String render( TableData table, FormatOptions opts, ViewLogger vl ) {
		return render( table, opts, vl, true );
	}
	
	/**
	 * Render table data into HTML
	 * @param table
	 * @param opts
	 * @param vl
	 * @param useConfigStyles use styles from the application properties (true) or not (false)
	 * @return the HTML
	 */
	public static String render( TableData table, FormatOptions opts, ViewLogger vl, boolean useConfigStyles ) {		
		// At least two columns are needed because later mini-tables repeat column 0 and take
		// columnsBeforeBreak-1 real columns. With a value of 1, that count would be 0 and
		// colOffset would never advance. Likewise, rowsBeforeBreak must be at least 1 for the row
		// loops to progress.
		if( opts.columnsBeforeBreak < 2 )
			opts.columnsBeforeBreak = 2;
		if( opts.rowsBeforeBreak < 1 )
			opts.rowsBeforeBreak = 1;
		
		// An empty table produces only the bold no-data text, with no table markup.
		if( !table.hasData() ) {
			return "<b>"+opts.nodata+"</b>";
		}
		
		// This one engine is passed to every style builder below, and each builder makes its own
		// Bindings from it.
		ScriptEngine engine = App.getGroovyEngine();
		
		// Build the table-level style for the table
		TableStyle tableStyle = buildTableStyle( table, engine, vl, useConfigStyles );
		
		// If the table style hasn't set any formats, set the default format
		if( tableStyle.getNumberFormat() == null )
			tableStyle.setNumberFormat("0.00");
		
		// Set up the default summary style if we've got any
		if( useConfigStyles ) {
			// The summary script is wrapped in a Groovy condition on the last row or the last
			// column. For example, 5 rows give "if(row==4) ...". The wrapped script is appended to
			// the table's own cell style scripts, so it stays on the TableData after this call.
			String summaryStyle = App.getProperties().getProperty("global.summary.style.script");
			if( table.hasColumnSummary() )
				table.addCellStyleScript("if(row=="+(table.getRowCount()-1)+") "+summaryStyle);
			if( table.hasRowSummary() )
				table.addCellStyleScript("if(col=="+(table.getColumnCount()-1)+") "+summaryStyle);
		}
		
		// The heading is expanded once and then handed to every mini-table.
		String heading = parseHeading( table, opts.heading );
		
		StringBuilder bodySB = new StringBuilder();
		List<String> columnNames = table.getColumnNames(); 		
		
		// Set up the default header style
		if( useConfigStyles ) 
			table.addLowPriorityHeaderStyleScript(App.getProperties().getProperty("global.header.style.script"));
		
		// When transposing, the output's columns are the data's rows. For example, 3 rows by 10
		// columns gives ncols 3 and nrows 10.
		int ncols = opts.transpose ? table.getRowCount() : table.getColumnCount();
		int nrows = opts.transpose ? table.getColumnCount() :table.getRowCount();
		int rowOffset = 0;
		int colOffset = 0;
		// With ROWS priority, the outer loop walks row bands and the inner loop walks column
		// slices, so all column slices of one row band are written before the next band. The else
		// branch swaps the nesting.
		if( opts.breakPriority == TableData.TableSegment.ROWS ) {
			// We are operating with fixed number of rows per mini-table
			// We set up multiple mini tables to fit the columns onto before breaking the rows
			while( rowOffset < nrows ) {
				
				// Work out how many rows we're going to render in this mini-table (it may be less than rowsBeforeBreak if
				// we're at the end
				int tempRowCount = opts.rowsBeforeBreak;
				// The last band may be short. For example, 7 rows with rowsBeforeBreak 3 give
				// bands of 3, 3 and 1.
				if( tempRowCount > nrows-rowOffset )
					tempRowCount = nrows-rowOffset;
				
				while( colOffset < ncols ) {
					// Work out how many columns we're going to render in this mini-table (it may be less than columnsBeforeBreak if
					// we're at the end
					int tempColCount;
					if( !opts.transpose ) {
						// Only the first slice gets the full width, because later slices spend one
						// column on the repeated column 0. For example, 10 columns with a limit of
						// 4 give offsets 0, 4 and 7, covering columns 0-3, 4-6 and 7-9. Transposed
						// tables repeat no column and so always use the full count.
						tempColCount = colOffset <= 0 ? opts.columnsBeforeBreak : opts.columnsBeforeBreak-1;
					} else {
						tempColCount = opts.columnsBeforeBreak;
					}
					
					if( tempColCount > ncols-colOffset )
						tempColCount = ncols-colOffset;
					
					renderTable(table, opts, bodySB, heading, colOffset, tempColCount, rowOffset, tempRowCount, tableStyle, columnNames,
							engine, vl, useConfigStyles);					
					// Moves to the next column slice. A <br> separates mini-tables only in
					// formatted output.
					colOffset += tempColCount;
					if( opts.formatting ) {
						bodySB.append("<br>\n");
					}
				}
				rowOffset += tempRowCount;
				// Column slicing restarts for each row band.
				colOffset = 0;				
			}
		} else {
			// We are operating with fixed number of columns - iterate over to render in more mini-tables as required
			while( colOffset < ncols ) {
				int tempColCount;
				// Work out the column count
				tempColCount = colOffset <= 0 ? opts.columnsBeforeBreak : opts.columnsBeforeBreak-1;
				if( tempColCount > ncols-colOffset )
					tempColCount = ncols-colOffset;
				
				while( rowOffset < nrows ) {
					// Work out how many rows we're going to render in this mini-table (it may be less than rowsBeforeBreak if
					// we're at the end
					int tempRowCount = opts.rowsBeforeBreak;
					if( tempRowCount > nrows-rowOffset )
						tempRowCount = nrows-rowOffset;
					
					renderTable(table, opts, bodySB, heading, colOffset, tempColCount, rowOffset, tempRowCount, tableStyle, columnNames,
							engine, vl, useConfigStyles);
					// Advances to the next row band within the current column slice.
					rowOffset += tempRowCount;
					if( opts.formatting ) {
						bodySB.append("<br>\n");
					}
				}
				colOffset += tempColCount;
				// Row banding restarts for the next column slice.
				rowOffset = 0;
			}

		}
		
		return bodySB.toString();
	}
	
	/**
	 * Renders part of the table data - cols from colOffset upwards for colCount, rows from rowOffset upwards for rowCount (assuming colOffset/rowOffset
	 * are relative to 0
	 * @param data the TableData
	 * @param opts the FormatOptions
	 * @param bodySB the StringBuilder to append the HTML to 
	 * @param heading the table heading
	 * @param colOffset the column offset 
	 * @param colCount how many columns to render
	 * @param rowOffset the row offset
	 * @param rowCount how many rows to render
	 * @param tableStyle the TableStyle of the table
	 * @param columnNames the column names for the table
	 * @param engine the GroovyScriptEngine
	 * @param vl the ViewLogger for processing/error reporting
	 * @param useConfigStyles use styles from the application properties (true) or not (false)
	 */
	private static void renderTable( TableData data, FormatOptions opts, StringBuilder bodySB, String heading, int colOffset, int colCount,
			int rowOffset, int rowCount, TableStyle tableStyle, List<String> columnNames, ScriptEngine engine, ViewLogger vl, boolean useConfigStyles ) {
		TableStyle colStyle = null;
		
		// This config flag decides whether CSS class names such as tablerow and tablecell are
		// emitted.
		Boolean applyStyleCSS = App.getConfig().getViewApplyStyleCSS();
		// Formatting implies rendering HTML
		if( opts.formatting ) {
			if( !applyStyleCSS ) {
				bodySB.append("\n<table class='datatbl' "); 
			} else {
				bodySB.append("\n<table class='datatbl' ");
			}
	        
		    //skip applying style tag to table if there are no font attributes, use CSS class on table instead
			boolean applyStyleTag = tableStyle.getFontSize() != null || tableStyle.getFgColor() != null || tableStyle.getFontFamily() != null;
	        
	        if( applyStyleTag ) {
		        bodySB.append("style='");
	        }
		    if( tableStyle.getFontSize() != null ) {
		        bodySB.append("font-size:"+tableStyle.getFontSize()+"; ");
		    }
		    
		    if( tableStyle.getFgColor() != null ) {
		        bodySB.append("color:"+tableStyle.getFgColor()+"; ");
		    }
		    if( tableStyle.getFontFamily() != null ) {
		        bodySB.append("font-family:"+tableStyle.getFontFamily());
		    } 
		    if( applyStyleTag ) {
		        bodySB.append("'");
		    }
		    
		    bodySB.append(">\n");
		    
			// Put column headings in
		    if( opts.displayColumnNames ) {
		    	if( !opts.transpose ) {
		    		TableStyle hdrStyle = buildHeaderStyle( data, tableStyle, 0, engine, vl, useConfigStyles );
		    		if( heading != null ) {
		    			// Later mini-tables carry the extra repeated column 0, so the heading must
		    			// span one more cell. For example, colOffset 4 and colCount 3 give a
		    			// colspan of 4.
		    			int colSpan = opts.transpose || colOffset > 0 ? colCount+1 : colCount;
		    			if( !applyStyleCSS ) {
			        		bodySB.append("<tr>");
		    			} else {		        	
		    				bodySB.append("<tr class='tablerow' align='center'>");
		    			}		        
		    			// buildHeaderCellHtml output starts with the literal "<th ", so replacing
		    			// that prefix injects the colspan attribute.
		    			String html = buildHeaderCellHtml(data, hdrStyle, heading, 0, opts.simpleLinks, engine);
		    			html = html.replace("<th ", "<th colspan='"+colSpan+"' ");
		    			bodySB.append( html );
		    			bodySB.append("</tr>");
		    		}
		    		if( !applyStyleCSS ) {
		        		bodySB.append("<tr>");
		    		} else {		      
		    			bodySB.append("<tr align='center'>");
		    		}		    
		    		// The leading header cell names column 0, which matches the label cell that
		    		// each body row repeats below.
		    		if( colOffset > 0 ) {
		    			// If we are on a secondary mini-table, then we output the name of the first column as is (it is not a real value column)
		    			bodySB.append( buildHeaderCellHtml(data, hdrStyle, escapeHtml(data.getColumnName(0)), 0, opts.simpleLinks, engine) );
		    		}
		    		for( int col=colOffset; col < colOffset+colCount; col++ ) {
		    			// The header style is rebuilt for each column so that header scripts can
		    			// style columns differently through "col" and "colName".
		    			hdrStyle = buildHeaderStyle( data, tableStyle, col, engine, vl, useConfigStyles ); 
		    			bodySB.append( buildHeaderCellHtml(data, hdrStyle, escapeHtml(data.getColumnName(col)), col, opts.simpleLinks, engine) );
		    		}
		    		bodySB.append("</tr>\n");
		    	} else {
		    		// The table is transposed: only the heading is output here, the column names
		    		// are output as row headers below
		    		if( heading != null ) {
		    			TableStyle hdrStyle = buildHeaderStyle( data, tableStyle, 0, engine, vl, useConfigStyles ); 
		    			if( heading != null ) {
		    				// The heading cell spans the heading row plus every body row of this
		    				// mini-table. For example, rowCount 10 gives a rowspan of 11.
		    				int rowSpan = rowCount+1;
		    				if( !applyStyleCSS ) {
		    					bodySB.append("<tr>");
		    				} else {		            	
		    					bodySB.append("<tr align='center'>");
		    				}		            
		    				String html = buildHeaderCellHtml(data, hdrStyle, heading, 0, opts.simpleLinks, engine);
		    				html = html.replace("<th ", "<th rowspan='"+rowSpan+"' ");
		    				bodySB.append( html );
		    				bodySB.append("</tr>\n");
		    			}
		    		}
		    	}
		    }
		}
		
		// make sure opts.simpleLinks is an anchor within the same page
		if (opts.simpleLinks!=null) opts.simpleLinks=(opts.simpleLinks.startsWith("#") ? "" : "#")+opts.simpleLinks;
		
		// Now write out content of table
		for( int row=rowOffset; row < rowOffset+rowCount; row++ ) {
			// Transposed output rows are original columns, so row scripts are not run and a plain
			// copy of the table style is used.
			TableStyle rowStyle = opts.transpose ? new TableStyle(tableStyle) : buildRowStyle( data, row, tableStyle, engine, vl, useConfigStyles );
			// In unformatted output, lastrow stops a <br /> from being written after the final row
			// of the mini-table.
			boolean lastrow = row==rowOffset+rowCount-1;
			if( opts.formatting ) {
		        Map<String,String> styles = new HashMap<String,String>();
		        Map<String,String> attribs = new HashMap<String,String>();
			    // The CSS class is set only so it appears on the <tr>. It is cleared right after,
			    // so the cells neither inherit it through the copy in buildCellStyle nor receive
			    // it as cssClass.
			    if( applyStyleCSS )
			        rowStyle.setHtmlClass("tablerow");
		        
		        styles.put("text-align", rowStyle.getTextAlign());
			    styles.put("background-color", rowStyle.getBgColor());
		        styles.put("color", rowStyle.getFgColor());
		        // outputStyleAndAttribs skips the bgcolor attribute, so the row colour reaches the
		        // HTML only through the background-color style.
		        attribs.put("bgcolor", rowStyle.getBgColor());
			    attribs.put("class", rowStyle.getHtmlClass());
		            
		        styles.put("height", rowStyle.getHeight());
				bodySB.append("<tr ");
				bodySB.append(outputStyleAndAttribs(styles, attribs));
				bodySB.append(">");
				rowStyle.setHtmlClass( null );
				
				//If we are rendering secondary mini-tables, the first column isn't a real part of the
				// table - it's just a replication of the column headings in that row. Don't put it into
				// transposed tables either.
				if( !opts.transpose && colOffset > 0 ) {
					// The repeated label cell always comes from column 0, with no class, and is
					// never treated as the last cell.
					bodySB.append( buildCellHtml( data, row, 0, null, false, opts, rowStyle, colStyle, engine, vl, useConfigStyles ) );
				}
			}
			if( opts.transpose ) {
				// In transposed output, row is an original column index. Its name becomes the
				// leading header cell, styled with the column-0 header style.
				TableStyle hdrStyle = buildHeaderStyle( data, tableStyle, 0, engine, vl, useConfigStyles ); 
				// when transposing, the column names of the original table are printed as row headers
				bodySB.append( buildHeaderCellHtml(data, hdrStyle, escapeHtml(data.getColumnName(row)), row, opts.simpleLinks, engine) );
			} 
			for( int col=colOffset; col < colOffset+colCount; col++ ) {
				boolean lastcol = col==colOffset+colCount-1;
				// lastcol tells buildCellHtml not to append the delimiter after the final cell in
				// unformatted output.
				bodySB.append( buildCellHtml( data, row, col, rowStyle.getHtmlClass(), lastcol, opts, rowStyle, colStyle, engine, vl, useConfigStyles ) );					
			}
			if( opts.formatting ) {
				bodySB.append("</tr>\n");
			} else {
				if( !lastrow ) {
					// Unformatted rows are separated by <br /> lines, with none after the final
					// row.
					bodySB.append("<br />\n");
				}
			}
		}
		if( opts.formatting ) {
			bodySB.append("</table>\n");		    	
		}
	}
	
	/**
	 * Append an HTML string to the end of out, which outputs table header data
	 * @param out
	 * @param data
	 * @param opts
	 * @param col
	 */
	private static void appendColumnNameHeader( StringBuilder out, TableData data, FormatOptions opts, int col ) {
		// Writes one <th> for a column name. Columns after the first are wrapped in a simpleLinks
		// anchor when links belong to the column segment. With CSS styling on, the class is
		// heading, or sumcol for the last column when the table has a column summary.
		String columnName = escapeHtml(data.getColumnName(col));
		if( col > 0 && data.getLinkSegment() == TableData.TableSegment.COLUMNS && !StringUtils.isEmpty( opts.simpleLinks ) ) {
			Map<String,Object> context = new HashMap<String,Object>();
			context.put("name",columnName);
			if( data.getObject() != null )
				context.put("object", data.getObject());
			columnName = StringUtils.applyTemplate("<a href='"+opts.simpleLinks+"'>$name</a>", "column name header", context, false);
		}
		String className="";
		if( App.getConfig().getViewApplyStyleCSS() ) {
			className=" class='heading'";
	    	if( col==data.getColumnCount()-1 ) {
	    		if( data.hasColumnSummary() )
	    			className=" class='sumcol'";
	    	}
		}
		out.append( "<th"+className+">"+columnName+"</th>\n");
	}
	
	/**
	 * Render the content of a cell into the string
	 * @param data the TableData object
	 * @param row the row number
	 * @param col the col number
	 * @param last true if this is the last cell in the row, false otherwise
	 * @param opts the FormatOptions
	 * @param rowStyle the TableStyle to use for cells in this particular row
	 * @param colStyle the TableStyle to use for cells in this particular column
	 * @param engine the GroovyEngine
	 * @param vl the ViewLogger
	 * @param useConfigStyles use styles from the application properties (true) or not (false)
	 * @return the conents of the cell
	 */
	private static String buildCellHtml( TableData data, int row, int col, String cssClass, boolean last, FormatOptions opts, 
			TableStyle rowStyle, TableStyle colStyle, ScriptEngine engine, ViewLogger vl, boolean useConfigStyles ) {
		Object value;
		String ret = "";
		
		try {
			// In transposed output, the output coordinates are swapped back to data coordinates. A
			// missing entry is logged and then treated as an empty cell.
			value = opts.transpose ? data.getCell( col, row ) : data.getCell( row, col );
		} catch( IndexOutOfBoundsException iob ) {
			vl.error( "ERROR: Unable to render table column "+col+" in row "+row+" - entry does not exist!");
			value = null;
		}
		// blankAsZero on the row style turns a missing value into 0.0 before the cell scripts see
		// it as "value".
		if( value==null && rowStyle.isBlankAsZero() ) { 
			value = 0.0;
		}
			
		// Cell scripts always receive original-table coordinates, whether or not the output is
		// transposed.
		TableStyle style = opts.transpose ? buildCellStyle( data, col, row, rowStyle, value, engine, vl, useConfigStyles ) : buildCellStyle( data, row, col, rowStyle, value, engine, vl, useConfigStyles );
		if( value instanceof BigDecimal || value instanceof Float )
			value = ((Number)value).doubleValue();
		Class<?> colClass = opts.transpose ? data.getColumnClass( row ) : data.getColumnClass( col );
		
		
		// NaN values in a Number column are treated as empty
		if( Number.class.isAssignableFrom( colClass) ) {
			// NaN in a numeric column becomes null, so it shows as blank, or as zero when the cell
			// style has blankAsZero.
			if( value instanceof Double && ((Double)value).isNaN() ) value = null;
		}
			
		// Handle non-formatting output first
		if( !opts.formatting ) {
			String s="";
			if( style.getContent() != null ) {
				s+=style.getContent();
			} else if( Number.class.isAssignableFrom(colClass) ) {
				s+=style.format( (Number) value );
			} else if( colClass==Date.class ) {
				s+=style.format( (Date) value );
			} else if( value!=null )
				s+=escapeHtml(value.toString());
			if( !last )
				s+=opts.delimiter;
			return s;
		}
					
        // These maps collect CSS declarations and tag attributes, and outputStyleAndAttribs joins
        // them into HTML.
        Map<String,String> styles = new HashMap<String,String>();
        Map<String,String> attribs = new HashMap<String,String>();
		String contentStr = "";
		
		// htmlStyle is parsed first, so each explicit property put afterwards replaces the same
		// key. Even a null property replaces it, and null entries are then left out of the output.
		setStyleAttributes(style.getHtmlStyle(), styles);			
		
		styles.put("background-color", style.getBgColor());
		styles.put("width", style.getWidth());
		styles.put("height", style.getHeight());
		styles.put("color", style.getFgColor());
		styles.put("text-align", style.getTextAlign());
		styles.put("font-size", style.getFontSize());
		styles.put("font-weight", style.getFontWeight());
		styles.put("font-style", style.getFontStyle());
		styles.put("font-family", style.getFontFamily());
	        
        // Content is chosen in this order: script content, Date formatting, Double formatting, the
        // escaped text of any other value, and finally a formatted zero for blankAsZero.
        if( style.getContent()!=null ) {
	        contentStr=style.getContent();
        } else if( value instanceof Date ) {
			contentStr=style.format((Date)value);
        } else if( value instanceof Double ) {
            contentStr=style.format((Number)value);
        } else if( value != null ) {
			contentStr=escapeHtml(value.toString());
        } else if( style.isBlankAsZero() ) {
        	contentStr = style.format( 0.0 );
        }
        
        if( style.getIcon() != null ) {
            String tooltip = "";
            if (style.getIconTooltip()!=null) {
                tooltip=" alt='"+style.getIconTooltip()+"' title='"+style.getIconTooltip()+"' ";
            }
	        String suffix = "";
            // An icon name without a dot is treated as a GIF under images/; for example, "warn"
            // becomes images/warn.gif.
            if ((style.getIcon()!=null) && (!style.getIcon().contains(".")))
                suffix=".gif";
            String iconStr = "<img style='vertical-align:text-bottom' "+tooltip+" src='images/"+style.getIcon()+suffix+"'/>";
	        
            // "right" appends the icon and "left" prepends it, each separated by a non-breaking
            // space. Any other position replaces the content with the icon alone.
            if( "right".equalsIgnoreCase( style.getIconPosition() ) ) {
		        contentStr += "&nbsp;"+iconStr;
            } else if( "left".equalsIgnoreCase( style.getIconPosition() ) ) {
		        contentStr = iconStr+"&nbsp;"+contentStr;
	        } else {
		        contentStr = iconStr;
	        }	        
	       
	        // This centralises the icon unless a text alignment is set
	        if( style.getTextAlign() == null ) {
	            // The icon is centred through both the align attribute and text-align, but only
	            // when no alignment was set.
	            attribs.put("align", "center");
	            styles.put("text-align", "center");
	        }
        }
        
        // if we have a cssClass passed in from the table header style we use that 
        // if not we use tablecell class (if applyStyleCSS is true) 
        // note that customisable styles might simply set class name to empty, in which case we will be using page specific styling
        if (style.getHtmlClass()!=null)
        	attribs.put("class", style.getHtmlClass());
        else
        if (!StringUtils.isEmpty(cssClass))
        	attribs.put("class", cssClass);
        else
        if (App.getConfig().getViewApplyStyleCSS())
        	attribs.put("class", "tablecell");

        // The tooltip becomes a title attribute on the cell and on any link wrapped around the
        // content.
        String title="";
        if (style.getTextTooltip()!=null) {
            title=" title='"+style.getTextTooltip()+"' ";
        }
        
        // This allows populating opts.simpleLinks for every cell in the first column as default is defined
        // (allows making a table of links) 
        boolean firstCol = (opts.transpose && row == 0) || ( !opts.transpose && col == 0 );
        // Unless links belong to column headers, first-column cells without their own link get one
        // from the simpleLinks template. "name" is bound to the rendered content, which may
        // already include icon HTML.
        if( data.getLinkSegment() != TableData.TableSegment.COLUMNS && firstCol )
	        if( style.getLink() == null && !StringUtils.isEmpty( opts.simpleLinks ) ) {
	        	Map<String,Object> bindings = new HashMap<String,Object>();
	        	bindings.put("name", contentStr);
	        	if( data.getObject() != null ) {
	        		bindings.put("data",data);
	        		bindings.put("object", data.getObject());
	        	}
	        	style.setLink( StringUtils.applyTemplate(opts.simpleLinks,"simpleLinks",bindings,false) );
	        }
        
        // If we have a link, wrap the cell content in a link
        if( !StringUtils.isEmpty(style.getLink()) ) {
            // A link starting with "#" stays on the page, one starting with index.zul goes through
            // SurveyorLinkTool into a new window, and any other link opens with target _new.
            if (style.getLink().startsWith("#")) {
                contentStr="<a"+title+" href='"+style.getLink()+"'>"+contentStr+"</a>";
            } else if( style.getLink().toLowerCase().startsWith("index.zul") ) {
            	// If link starts with index.zul, we want to add surveyor link tool scaffolding around it
            	SurveyorLinkTool lt = StringUtils.buildLinkTool();
            	// substring(10) drops "index.zul" plus the single character after it, and &
            	// becomes ;. For example, "index.zul?a=1&b=2" gives "a=1;b=2".
            	lt = (SurveyorLinkTool) lt.set( style.getLink().substring(10).replaceAll("&", ";"));
                contentStr="<a"+title+" target='_blank' class='launchView' href='"+lt+"'>"+contentStr+"</a>";
            } else {
                contentStr="<a"+title+" target='_new' href='"+style.getLink()+"'>"+contentStr+"</a>";
            }
        }
        
        // An empty cell gets a non-breaking space so the cell still renders with its borders and
        // height.
        if( contentStr.length()==0 )
	        contentStr="&nbsp;";

        // Any non-null tag on the style makes the cell a <th>; the tag's own value is not
        // otherwise used.
        String tag = style.getTag()==null ? "td" : "th";
        
		ret+="<"+tag+outputStyleAndAttribs(styles, attribs)+title+">" + contentStr + "</"+tag+">" ;
		
		return ret.toString();
	}
	
	/**
	 * Return HTML output for a table header cell
	 * @param t the TableData 
	 * @param headerStyle the TableStyle of the whole table header
	 * @param value the Object of the cell to output
	 * @param col the column number
	 * @param simpleLinks the optional simpleLinks template (for table of link navigation)
	 * @param engine the GroovyEngine
	 * @return the HTML for the header cell
	 */
	private static String buildHeaderCellHtml( TableData t, TableStyle headerStyle, Object value, int col, String simpleLinks, ScriptEngine engine ) {
		// Builds one <th> from the header style. A null value leaves a non-breaking space. Columns
		// after the first get a simpleLinks anchor when links belong to the column segment.
		// Callers escape column names before passing them in.
		String ret = "";
		
        Map<String,String> styles = new HashMap<String,String>();
        Map<String,String> attribs = new HashMap<String,String>();
		String contentStr="&nbsp;";

        setStyleAttributes(headerStyle.getHtmlStyle(), styles);			
        
		styles.put("font-size", headerStyle.getFontSize());
		styles.put("font-weight", headerStyle.getFontWeight());
		styles.put("font-style", headerStyle.getFontStyle());
		styles.put("font-family", headerStyle.getFontFamily());
		
		styles.put("background-color", headerStyle.getBgColor());
		styles.put("width", headerStyle.getWidth());
		styles.put("height", headerStyle.getHeight());
		styles.put("color", headerStyle.getFgColor());
		styles.put("font-weight", headerStyle.getFontWeight());
		styles.put("text-align", headerStyle.getTextAlign());
	      
		if (App.getConfig().getViewApplyStyleCSS())
        	attribs.put("class", "tablecell");
		if( value != null ) {
			contentStr = value.toString();
			
			if( col > 0 && t.getLinkSegment() == TableData.TableSegment.COLUMNS && !StringUtils.isEmpty( simpleLinks ) ) {
	        	Map<String,Object> bindings = new HashMap<String,Object>();
	        	bindings.put("name", contentStr);
	        	if( t.getObject() != null )
	        		bindings.put("object", t.getObject());
	        	String tableHeaderStr = App.getConfig().getViewApplyStyleCSS()?" class='tableHeader'":"";
	        	contentStr = StringUtils.applyTemplate("<a"+tableHeaderStr+" href='"+simpleLinks+"'>$name</a>","column name header",bindings,false);
	        }
	        
			if( contentStr.length()==0 )
				contentStr="&nbsp;";
		}
		// The literal "<th " prefix is what renderTable replaces to add colspan or rowspan.
		// outputStyleAndAttribs supplies its own leading space before each attribute.
		ret+="<th "+outputStyleAndAttribs(styles, attribs)+">" + contentStr + "</th>" ;
	    
		return ret.toString();
	}
	
	/**
	 * Splits a CSS string such as "color:red;width:5px" into map entries. An entry without exactly
	 * one colon is dropped, and keys and values are not trimmed, so "a:b; color:red" stores the
	 * key " color".
	 */
	private static void setStyleAttributes(String htmlStyle, Map<String,String> styles) {
        if (htmlStyle != null) { 
			String[] styleArray = htmlStyle.split(";");
			for( String style : styleArray ) {
				String[] parts = style.split(":");
				if( parts != null && parts.length==2 ) {
					styles.put(parts[0],parts[1]);
				}
        	}
	    }
	}
	
	/**
	 * Writes attributes as key='value', skipping null values and bgcolor, and then writes one
	 * style attribute from the non-null declarations. Both maps are HashMaps, so output order is
	 * not fixed. For example, class=tablecell, color=red and width=null give " class='tablecell'
	 * style='color:red;'".
	 */
	private static String outputStyleAndAttribs(Map<String,String> styles, Map<String,String> attribs)
	{
		StringBuilder sb = new StringBuilder();
		
		for (Map.Entry<String, String> e : attribs.entrySet())
		{
			if (e.getValue()!=null && !"bgcolor".equals(e.getKey()))
			{
				sb.append(" ").append(e.getKey()).append("='").append(e.getValue()).append("'");		
			}
		}
		
		if (!styles.isEmpty())
		{
			StringBuffer styleSB = new StringBuffer();
			styleSB.append(" style='");
			
			for (Map.Entry<String, String> e : styles.entrySet())
			{
				if (e.getValue() != null)
				{
					styleSB.append(e.getKey()).append(":").append(e.getValue()).append(";");	
				}
			}
			
			styleSB.append("'");
			
			// When every style value is null, the buffer is exactly " style=''" and is omitted.
			if (!" style=''".equals(styleSB.toString()))
			{
				sb.append(styleSB);
			}		
		}
		
		return sb.toString();
	}
	
	/**
	 * Build a TableStyle for a cell by running any cell level styling scripts
	 * @param t the TableData
	 * @param rowIndex the row number (zero based)
	 * @param colIndex the column number (zero based)
	 * @param parentStyle the TableStyle of the row of the cell
	 * @param cellValue the Object of the value of the cell
	 * @param engine the GroovyEngine
	 * @param vl the ViewLogger to write progress/error information to
	 * @param useConfigStyles use styles from the application properties (true) or not (false)
	 * @return the calculated TableStyle for the cell
	 */
	private static TableStyle buildCellStyle( TableData t, int rowIndex, int colIndex, TableStyle parentStyle, Object cellValue, ScriptEngine engine, ViewLogger vl, boolean useConfigStyles ) {
		// Starts from the row style, but the cell's own scripts decide its height and colours. All
		// scripts share one Bindings, so a later script sees and can override what an earlier one
		// set.
		TableStyle ret = new TableStyle( parentStyle );
		
		// Height and colours are not inherited from the row
		ret.setHeight(null);
		ret.setFgColor(null);
		ret.setBgColor(null);
		
		// rowIndex must be an original-table row index, so buildCellHtml swaps the coordinates
		// before calling this for transposed output.
		@SuppressWarnings("unchecked")
        List<Object> values = (List<Object>) t.getTableRows().get(rowIndex);

		Bindings bindings = engine.createBindings();		
        ret.putIntoMap( bindings );
        
        List<String> scripts = new ArrayList<String>(t.getCellStyleScripts());
    	if( useConfigStyles ) 
    		scripts.add(0, App.getProperties().getProperty("global.cell.style.script"));
        
        for( String script : scripts ) {
        	if( StringUtils.isEmpty( script ) )
        		continue;
            Map<String,Object> props = new HashMap<String,Object>();
            HashMap<String, Object> valueMap = new HashMap<String, Object>();
            props.put( "valueMap", valueMap );

            props.put( "object", t.getObject() );
            
            // Put column names and rows into map to be put into script bindings
            for( int i=0; i<t.getColumnsDefs().size(); i++ ) {
                 props.put(toIdentifier(t.getColumnName(i)), values.get(i));            	
                 valueMap.put(t.getColumnName(i), values.get(i));        						
            }
            
            DataUtils.putPropsIntoContext( props, bindings );
            
            // These fixed names are put after the column values, so they take precedence over any
            // same-named column binding.
            bindings.put( "table", t );
    		bindings.put( "_context", t.getProperty("_context") );
            bindings.put( "values", values );
            bindings.put( "value", cellValue );
            bindings.put( "row", rowIndex );
            bindings.put( "col", colIndex );
            bindings.put( "colName", t.getColumnName(colIndex) );
            bindings.put( "logger", vl );
            try {
	            // A failing script is logged together with its text and the loop moves on. Style
	            // values it set before failing stay in the bindings.
	            engine.eval(script, bindings);
            } catch (ScriptException e) {
	            vl.error("Error in script: "+e.getMessage());
	            vl.error("Script is: "+script);
            }
        }
        // The style is read back once, after all scripts have run, so the last assignment to each
        // style key wins.
        ret.setFromMap(bindings);
        
		return ret;
	}
	
	private static String toIdentifier( String s ) {
		// Lowercases the name and turns spaces, hyphens, slashes and dots into underscores; for
		// example, "Avg Resp-Time" becomes "avg_resp_time". Other characters are kept.
		return s.toLowerCase().replace(' ', '_').replace('-', '_').replace('/', '_').replace('.', '_');
	}
	
	private static String escapeHtml( String s ) {
		if( s == null )
			return null;
		// & is replaced first so that the entities produced by the later replacements are not
		// escaped again; for example, "a<b" becomes "a&lt;b".
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&#39;");
	}
	
	/**
	 * Build a TableStyle for a row by running any row level styling scripts
	 * @param t the TableData
	 * @param rowIndex the row index (zero based)
	 * @param parentStyle the style of the table
	 * @param engine the GroovyEngine
	 * @param vl the ViewLogger for processing/error reporting
	 * @param useConfigStyles true to use styles from the application properties, false to use user defined styles in Groovy only
	 * @return the calculated TableStyle for a row
	 */
	private static TableStyle buildRowStyle( TableData t, int rowIndex, TableStyle parentStyle, ScriptEngine engine, ViewLogger vl, boolean useConfigStyles ) {
		// The row style starts from the table style without its font family, size or text colour.
		// The global row script runs first, then the table's row scripts, sharing one Bindings
		// with the column values, "values" and "row".
		TableStyle ret = new TableStyle( parentStyle );
		
		// These are not inherited at row level
		ret.setFontFamily(null);
		ret.setFontSize(null);
		ret.setFgColor(null);
		
		List<String> rowStyleScripts = new ArrayList<String>(t.getRowStyleScripts());
    	if( useConfigStyles ) 
    		rowStyleScripts.add(0, App.getProperties().getProperty("global.row.style.script"));
		
		@SuppressWarnings("unchecked")
        List<Object> values = (List<Object>) t.getTableRows().get(rowIndex);
		Bindings bindings = engine.createBindings();
        ret.putIntoMap(bindings);
        
        for( String script : rowStyleScripts) {
        	if( StringUtils.isEmpty(script) )
        		continue;
        
            Map<String,Object> props = new HashMap<String,Object>();
            HashMap<String, Object> valueMap = new HashMap<String, Object>();
            props.put( "valueMap", valueMap );

            // Put column names and rows into map to be put into script bindings
            for( int j=0; j<t.getColumnsDefs().size(); j++ ) {
                 props.put(toIdentifier(t.getColumnName(j)), values.get(j));            	
                 valueMap.put(t.getColumnName(j), values.get(j));        						
            }

            DataUtils.putPropsIntoContext( props, bindings );
            
            bindings.put( "table", t );
    		bindings.put( "_context", t.getProperty("_context") );
            bindings.put( "values", values );
            bindings.put( "row", rowIndex );
            bindings.put( "logger", vl );
            try {
	            engine.eval(script, bindings);
            } catch (ScriptException e) {
	            vl.error("Error in row-style script: "+e.getMessage());
	            vl.error("Script is: "+script);
            }
        }
        ret.setFromMap(bindings);
		
		return ret;
	}
	
	/**
	 * The header style starts from the table style without font, family, size, text colour or
	 * width. Header scripts see "col" and "colName" but no row values, and the global header
	 * script runs first.
	 */
	private static TableStyle buildHeaderStyle( TableData t, TableStyle parentStyle, int col, ScriptEngine engine, ViewLogger vl, boolean useConfigStyles ) {
		TableStyle ret = new TableStyle( parentStyle );
		
		// These are not inherited at header level 
		ret.setFontFamily(null);
		ret.setFontSize(null);
		ret.setFont(null);
		ret.setFgColor(null);
		ret.setWidth(null);
		
		List<String> hdrStyleScripts = new ArrayList<String>(t.getHeaderStyleScripts());
    	if( useConfigStyles ) 
    		hdrStyleScripts.add(0, App.getProperties().getProperty("global.header.style.script"));

        Bindings bindings = engine.createBindings();
        ret.putIntoMap(bindings);

        for( String script : hdrStyleScripts) {
        	if( StringUtils.isEmpty(script) )
        		continue;
        	
            bindings.put("col", col);
            bindings.put("colName", t.getColumnName(col));
            bindings.put("table", t);
    		bindings.put( "_context", t.getProperty("_context") );
            bindings.put("logger", vl);
            try {
	            engine.eval(script, bindings);
            } catch (ScriptException e) {
	            vl.error("Error in header-script: "+e.getMessage());
	            vl.error("script is: "+script);
            }
        }
        ret.setFromMap(bindings);
		
		return ret;
	}
	
	/**
	 * Build the table-level style by reading in the initial variables for the table style, running global script and
	 *  then any style scripting attached to the table
	 * @param t
	 * @param engine
	 * @param vl
	 * @param useConfigStyles true to use styles from the application properties, false to use user defined styles in Groovy only
	 * @return the calculated TableStyle for the table
	 */
	private static TableStyle buildTableStyle( TableData t, ScriptEngine engine, ViewLogger vl, boolean useConfigStyles ) {
		// The table style starts from a fresh TableStyle. Its scripts see only "table", "_context"
		// and "logger", and the result is the root parent of every header, row and cell style.
		TableStyle ret = new TableStyle();
		List<String> tableStyleScripts = new ArrayList<String>(t.getTableStyleScripts());
    	if( useConfigStyles ) 
    		tableStyleScripts.add(0, App.getProperties().getProperty("global.table.style.script"));

		Bindings bindings = engine.createBindings();
        ret.putIntoMap(bindings);
        
        for( String script : tableStyleScripts) {
        	if( StringUtils.isEmpty(script) )
        		continue;
        	
            bindings.put("table", t);
    		bindings.put( "_context", t.getProperty("_context") );
            bindings.put("logger", vl);
            try {
	            engine.eval(script, bindings);
            } catch (ScriptException e) {
	            vl.error("Error in table-style script: "+e.getMessage());
	            vl.error("Script is: "+script);
            }
        }
        ret.setFromMap(bindings);
		
		return ret;
	}
}
