/*
 * Holds one delivery target of a report schedule: where the output goes (email addresses, file
 * paths, or neither), in what format and under what file name, plus its input parameters and a
 * title. The constructors route a single destination string into the email or file field. The
 * format and file-name setters interact, because the file name carries an extension that follows
 * the format. `buildTitle` builds a map of name, category, date, time and input parameters from
 * the target and its schedule, expands the schedule's title template with it, and stores the
 * result as `title`.
 */
package com.sl.surveyor.publisher;

import com.sl.surveyor.data.ReportDate;
import com.sl.surveyor.utils.StringUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class ReportTarget
{
  /**
   * Drives file naming: `setFormat` clears the file name for html, and `setFileName` appends
   * ".pdf", ".doc" or ".csv" for pdf, word and csv.
   */
  public enum Format
  {
    html,
    pdf,
    word,
    excel,
    csv;
  }
  
  /**
   * Constant names use underscores where the display text has spaces, so `getEnum` and `toString`
   * convert between the two forms.
   */
  public enum ReportOption
  {
    file, email, file_and_email, web_link_only;

    /**
     * Maps display text back to a constant, e.g. "File and Email" becomes "file_and_email".
     * Unknown text makes `valueOf` throw `IllegalArgumentException`.
     */
    public static ReportOption getEnum(String s)
    {
      return ReportOption.valueOf( s.replace(' ','_').toLowerCase() );
    }
    @Override
    public String toString()
    {
      return super.toString().replace('_', ' ');
    }
  }


  /**
   * No constructor sets `id`; it is only assigned through `setId`.
   */
  private Integer id;
  private Integer scheduleId;
  /**
   * Decides the target kind: null means test, an email address means email, and anything else
   * means file.
   */
  private String destination;


  /**
   * These default to "" so that `split` and `endsWith` calls on them work before any setter runs.
   */
  private String emailDestination = "";
  private String fileDestination = "";
  private Format format = Format.html;
  private ReportOption reportOption = ReportOption.file;
  private String fileName = "";
  private boolean enabled = true;

  private String inputs;
  private String title = "";


  /**
   * Copies every field except `id`, which stays null on the copy.
   */
  public ReportTarget(ReportTarget source)
  {
    this.scheduleId = source.scheduleId;
    this.destination = source.destination;
    this.emailDestination = source.emailDestination;
    this.fileDestination = source.fileDestination;
    this.format = source.format;
    this.reportOption = source.reportOption;
    this.fileName = source.fileName;
    this.enabled = source.enabled;
    this.inputs = source.inputs;
    this.title = source.title;

  }// ReportTarget(ReportTarget)


  /**
   * Stores the string both as `destination` and, depending on whether it looks like an email
   * address, as the email or the file destination.
   */
  public ReportTarget( String dest )
  {
    this.destination =  dest;
    if( StringUtils.isEmail(dest) )
      emailDestination = dest;
    else
      fileDestination = dest;

  }// ReportTarget(String)




  /**
   * Leaves `destination` null, so `isTest` reports true for targets built this way.
   */
  public ReportTarget(String t, String fileDest, String emailDest)
  {
    this.title = t;
    this.emailDestination = emailDest;
    this.fileDestination = fileDest;
  }// ReportTarget(String,String,String)



  /**
   * Sets only the schedule link. `destination` stays null, so the target counts as a test target.
   */
  public ReportTarget( Integer id )
  {
    this.scheduleId = id;

  }// ReportTarget(Integer)




  /**
   * Compares destinations, format, option, file name, enabled flag and inputs; ignores `id`,
   * `scheduleId` and `title`. Going through `getFileName` strips a trailing extension from both
   * objects' stored names.
   */
  public boolean isEqualTo( ReportTarget t )
  {
    if( Objects.equals(this.destination, t.destination) &&
        (Objects.equals(this.getEmailDestination().toString(), t.getEmailDestination().toString())) &&
        (Objects.equals(this.getFileDestination().toString(), t.getFileDestination().toString())) &&
        (Objects.equals(this.format.toString(), t.format.toString())) &&
        (Objects.equals(this.reportOption.toString(), t.reportOption.toString())) &&
        (Objects.equals(this.getFileName().toString(), t.getFileName().toString())) &&
        (this.enabled == t.enabled) &&
        (Objects.equals(this.getInputs(), t.getInputs())) )
          return true;

    return false;

  }// isEqualTo(ReportTarget)





  public Integer getId()
  {
    return id;
  }
  public void setId(Integer id)
  {
    this.id = id;
  }



  public Integer getScheduleId()
  {
    return scheduleId;
  }
  public void setScheduleId(Integer id)
  {
    this.scheduleId = id;
  }


  public boolean isEmail()
  {
    return StringUtils.isEmail(destination);
  }


  public boolean isTest()
  {
    return destination == null;
  }


  public boolean isFile()
  {
    // A non-null destination that is not an email address is treated as a file.
    return !isTest() && !isEmail();
  }


  public String getDestination()
  {
    return destination;
  }
  public void setDestination(String destination)
  {
    this.destination = destination;
  }


  public List<String> getEmailRecipients()
  {
    List<String> ret = new ArrayList<>();

    String[] arr = emailDestination.split(";");
    for( int i=0; i<arr.length; i++ )
      ret.add(arr[i].trim());

    return  ret;
  }



  public String getEmailDestination()
  {
    return emailDestination;
  }
  public void setEmailDestination(String emailDestination)
  {
    this.emailDestination = emailDestination;
  }


  public String[] getFileDestinations()
  {
    return StringUtils.parseNamedList(fileDestination, ";");
  }

  public String getFileDestination()
  {
    return fileDestination;
  }
  public void setFileDestination(String fileDestination)
  {
    this.fileDestination = fileDestination;
  }


  public ReportTarget.Format getFormat()
  {
    return format;
  }
  public void setFormat(ReportTarget.Format format)
  {
    this.format = format;
    if( format == ReportTarget.Format.html )
      fileName = "";

  }


  public ReportTarget.ReportOption getRepOption()
  {
    return reportOption;
  }
  public void setRepOption(ReportTarget.ReportOption repOption)
  {
    this.reportOption = repOption;
  }


  public String getFileName()
  {
    // Rewrites the stored field as well as the returned value, e.g. "q1.pdf" becomes "q1".
    if( fileName.endsWith("pdf") )
    {
      fileName = fileName.replace(".pdf", "");
    }
    else
    if( fileName.endsWith("doc") )
    {
      fileName = fileName.replace(".doc", "");
    }
    else
    if( fileName.endsWith("csv") )
    {
      fileName = fileName.replace(".csv", "");
    }

    return fileName;

  }


  public void setFileName(String fileName)
  {
    // Checks the current stored name, after stripping, rather than the argument. With format pdf
    // and an empty stored name, "q1" is stored as "q1.pdf". For html and excel the stored name is
    // left unchanged.
    if( format == ReportTarget.Format.pdf )
    {
      if( getFileName().endsWith("pdf") )
        this.fileName = fileName;
      else
        this.fileName = fileName+".pdf";
    }
    else
    if( format == ReportTarget.Format.word )
    {
      if( getFileName().endsWith("doc") )
        this.fileName = fileName;
      else
        this.fileName = fileName+".doc";
    }
    else
      if( format == ReportTarget.Format.csv )
      {
        if( getFileName().endsWith("csv") )
          this.fileName = fileName;
        else
          this.fileName = fileName+".csv";
      }
      
  }


  public boolean isEnabled()
  {
    return enabled;
  }
  public void setEnabled(boolean enabled)
  {
    this.enabled = enabled;
  }


  public String getInputs()
  {
    return inputs;
  }
  public void setInputs(String inputs)
  {
    this.inputs = inputs;
  }


  public String getTitle()
  {
    return title;
  }
  public void setTitle(String title)
  {
    this.title = title;
  }


  public String buildTitle( ReportSchedule rs )
  {
    // Backslashes become forward slashes and '@' becomes '_' before the template is expanded with
    // the map, under the "report_dir" key.
    String template = rs.getTitleTemplate();
    template = StringUtils.strReplace(template, "\\", "/");
    template = template.replace("@", "_");

    // Built before `title` is overwritten, so the "name" key uses the title from before this call.
    Map<String, Object> p = createTemplateMap(rs);
    title = StringUtils.applyTemplate(template, "report_dir", p);

    return title;

  }// buildTitle


  private Map<String, Object> createTemplateMap( ReportSchedule s )
  {
    // One timestamp feeds every date key, so month, day, year and time all agree.
    Date now = new Date();

    // "MMMM" gives the full month name in the default locale.
    SimpleDateFormat monthFormat = new SimpleDateFormat("MMMM");
    SimpleDateFormat dayFormat = new SimpleDateFormat("dd");
    SimpleDateFormat yearFormat = new SimpleDateFormat("yyyy");

    Map<String, Object> p = new HashMap<>();
    //
    // Use the title of the target if it is not null or empty. Otherwise use
    // the name of the actual schedule.
    //
    String name = ( getTitle() != null && !getTitle().isEmpty() ) ?
        getTitle().replace(' ', '_') : s.getName().replace(' ', '_');

    // Spaces and '#' both become '_', e.g. "Weekly Sales #2" becomes "Weekly_Sales__2".
    name = name.replace('#', '_');
    p.put("name", name);

    p.put("category", s.getCategory().getName());
    p.put("date", new ReportDate(now));
    // "HHmmss" gives a 24-hour time with no separators, e.g. "143005".
    p.put("time", new SimpleDateFormat("HHmmss").format(now));

    p.put("month", monthFormat.format(now));
    p.put("day", dayFormat.format(now));
    p.put("year", yearFormat.format(now));

    String inputStr = getInputs();
    // When the input string is null or empty, the "inputs" key is left out of the map entirely.
    if( inputStr != null && inputStr.length() > 0 )
    {
      // Parses the inputs string into a key-to-value map, which is stored as a nested value under
      // "inputs".
      Map<String, String> inputParam = StringUtils.getURLInputParam(inputStr, false);
      p.put("inputs", inputParam);

    }

    return p;

  }// createTemplateMap


}
