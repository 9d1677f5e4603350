/*
 * Builds a ZK window for inspecting the data layer: a list of actions on the left and, on the
 * right, a panel that is rebuilt for whichever action is selected. populateForm creates the layout
 * and posts a select event. The select listener then fills the panel with a status summary, a
 * filterable paged list (through createListboxPanelFor, filter and the four filter methods), or a
 * message-broker tester that sends text through RemoteClient. The batch and topic testers send on
 * a shared thread pool: worker threads add request/response pairs to batchResponses, and a
 * one-second ZK timer moves them into batchLB on the UI side. A DesktopObserver calls update,
 * which rebuilds the whole form from the current data layer.
 */
package com.sl.surveyor.ui;

import com.sl.surveyor.App;
import com.sl.surveyor.data.AnObject;
import com.sl.surveyor.data.DataLayer;
import com.sl.surveyor.data.Metric;
import com.sl.surveyor.data.ObjectType;
import com.sl.surveyor.data.Platform;
import com.sl.surveyor.data.source.Datasource;
import com.sl.surveyor.event.DesktopObserver;
import com.sl.surveyor.log.EventMessage;
import com.sl.surveyor.pdr.RemoteClient;
import com.sl.surveyor.report.NamedThreadFactory;
import com.sl.surveyor.utils.StringUtils;
import com.sl.util.Pair;

import jakarta.jms.JMSException;
import jakarta.jms.Message;
import jakarta.jms.MessageListener;
import jakarta.jms.TextMessage;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;
import java.util.TreeSet;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;
import org.zkoss.zk.ui.Component;
import org.zkoss.zk.ui.WrongValueException;
import org.zkoss.zk.ui.event.Event;
import org.zkoss.zk.ui.event.EventListener;
import org.zkoss.zk.ui.event.Events;
import org.zkoss.zk.ui.event.InputEvent;
import org.zkoss.zul.Borderlayout;
import org.zkoss.zul.Button;
import org.zkoss.zul.Caption;
import org.zkoss.zul.Center;
import org.zkoss.zul.Hbox;
import org.zkoss.zul.Hlayout;
import org.zkoss.zul.Label;
import org.zkoss.zul.ListModel;
import org.zkoss.zul.ListModelList;
import org.zkoss.zul.Listbox;
import org.zkoss.zul.Listcell;
import org.zkoss.zul.Listhead;
import org.zkoss.zul.Listheader;
import org.zkoss.zul.Listitem;
import org.zkoss.zul.ListitemRenderer;
import org.zkoss.zul.Messagebox;
import org.zkoss.zul.North;
import org.zkoss.zul.Space;
import org.zkoss.zul.Textbox;
import org.zkoss.zul.Timer;
import org.zkoss.zul.Vlayout;
import org.zkoss.zul.West;

/**
 * Acts as an Observer so desktop events rebuild the form; cleanup unregisters that observer and
 * drops the data layer reference.
 */
public class RemoteDataWindow extends SurveyorForwardComposer implements Observer
{
  /**
   * Action labels for the left list. The select listener and filter compare the selected label
   * with these constants by reference, so the list items must be built from these same constants.
   */
  private static final String STATUS = "Status";
  private static final String GET_OBJECT_TYPES = "Object Types";
  private static final String GET_OBJECTS = "Discovered Objects";
  private static final String GET_METRICS = "Metrics";
  private static final String GET_PLATFORMS = "Platforms";
  private static final String GET_METRIC_SUPPORT = "Metric Support";
  private static final String MESSAGES = "MQ Messages";
  private static final String REQUEST_RESPONSE = "Request / Response";
  private static final String BATCH_TESTING = "Batch Testing";
  private static final String TOPIC_RESPONSE_TESTING = "Topic Request / Response";

  private static final long serialVersionUID = 1L;
  private static final Logger logger = Logger.getLogger(RemoteDataWindow.class.getName());

  /**
   * Cached data layer, reloaded from App.getData() by getDataLayer before each rebuild or action
   * switch. Null means no data service is enabled, and cleanup sets it back to null.
   */
  DataLayer dl = null;
  Center center;

  boolean isRemote = true;

  /**
   * Label of the last chosen action, so that a rebuild reselects it (compared ignoring case). It
   * starts empty, so the first build selects the first item.
   */
  String selectedAction = "";

  private DesktopObserver dObs;

  /**
   * Timer that polls batchResponses once per second for the batch and topic views. The select
   * listener stops it, detaches it and sets it to null on every switch, so the next tester view
   * creates a fresh one.
   */
  Timer batchTimer = null;
  /**
   * Pool threads and the JMS listener add to this list while the timer removes from it on the UI
   * thread; CopyOnWriteArrayList lets both sides do so without extra locking. Each pair holds a
   * label (the request or a host) and the response text.
   */
  private List<Pair<String, String>> batchResponses = new CopyOnWriteArrayList<Pair<String, String>>();
  /**
   * Result list of whichever batch or topic view was built last. The timer and the topic listener
   * write through this field, so rebuilding either view redirects them to the new list.
   */
  Listbox batchLB;

  /**
   * Task of the latest topic send; the topic message listener cancels it once every expected
   * instance has answered.
   */
  private Future getStatusFuture;

  /**
   * A SynchronousQueue hands each request straight to a thread
   * instead of queuing it up.
   */
  private final ExecutorService exec = new ThreadPoolExecutor(1, 10,
          15L, TimeUnit.SECONDS,
          new SynchronousQueue<Runnable>(),
          new NamedThreadFactory("batch-test-"),
          new ThreadPoolExecutor.CallerRunsPolicy());



  /**
   * super.doAfterCompose must run first so that window and center are wired. Then a
   * DesktopObserver is bound to this window so desktop events reach update, and the form is built
   * once with reason "startup".
   */
  @Override
  public void doAfterCompose(Component comp) throws Exception
  {
    super.doAfterCompose(comp);
    window.setTitle("Data Layer");
    dObs = new DesktopObserver(getPage().getDesktop(), this);
    populateForm("startup");
    center.focus();
  }

  /**
   * Rebuilds everything under center. With no data layer, only a label is shown. Otherwise it
   * builds a border layout with the action list in the west and an empty Center beside it,
   * reselects the remembered action (or the first one), and posts ON_SELECT so the listener fills
   * the panel. reason only goes to the trace log.
   */
  private void populateForm(String reason) throws WrongValueException
  {
    getDataLayer();
    logger.trace("Populate Window: " + (reason == null ? "" : reason));
    // Clearing first removes the previous layout before anything new is attached.
    center.getChildren().clear();

    if (dl == null)
    {
      new Label("No Data Service Enabled").setParent(center);
    }
    else
    {
      Borderlayout bl = new Borderlayout();
      bl.setParent(center);
      West west = new West();
      west.setParent(bl);
      west.setSize("200px");
      Borderlayout bl2 = new Borderlayout();
      bl2.setParent(west);
      new Center().setParent(bl2);

      // This local Center hides the field of the same name: the select listener below writes every
      // action panel into this one.
      Center center = new Center();
      center.setParent(bl);

      // west side
      final Listbox lb = new Listbox();
      lb.setVflex(true);
      lb.setParent(bl2.getCenter());

      // Display order of the actions; the select listener branches on these labels.
      List<String> actions = Arrays.asList(STATUS, GET_OBJECT_TYPES, GET_OBJECTS,
              GET_METRICS, GET_PLATFORMS, REQUEST_RESPONSE, BATCH_TESTING, TOPIC_RESPONSE_TESTING);
      actions.remove(MESSAGES);

      for (String actionName : actions)
      {
        Listitem li = new Listitem(actionName);
        li.setParent(lb);
        if (selectedAction.equalsIgnoreCase(li.getLabel()))
          li.setSelected(true);
      }
      // Rebuilds the right panel for the chosen action. It rereads the data layer first and falls
      // back to a full rebuild, showing the no-service label, when the data layer is gone.
      lb.addEventListener(Events.ON_SELECT, new EventListener<Event>()
      {
        @Override
        public void onEvent(Event event) throws Exception
        {
          getDataLayer();
          if (dl == null)
          {
            populateForm("data layer removed");
            return;
          }
          center.getChildren().clear();
          String action = lb.getSelectedItem().getLabel();
          selectedAction = action;

          // Stops and drops any tester timer so that switching views leaves no timer polling. The
          // batch and topic views then see null and create their own.
          if( batchTimer != null )
          {
            batchTimer.stop();
            batchTimer.setParent(null);
            batchTimer = null;
          }

          if (action == STATUS)
          {

            Textbox tb = new Textbox();
            tb.setMultiline(true);
            tb.setParent(center);
            tb.setHflex("true");
            tb.setVflex("true");

            String str = " ------------- Surveyor Data-Layer Started ------------------\n";
            str += dl.getOnlineDatasourceCount() + " data sources online\n";
            str += "App mode is : " + App.getConfig().getAppMode() + " \n";

            // The text is only written into the box when some data source is online and a
            // "/system" object type exists; otherwise the box stays empty even though its first
            // lines were built.
            if (dl.getOnlineDatasourceCount() > 0 && dl.getObjectTypes().getByPath("/system") != null)
            {
              str += dl.getObjectTypes().getAllNodes().size() + " object-types \n";
              str += dl.getTopLevelObjects(ObjectType.SYSTEM).size() + " systems with "
                      + dl.getPlatforms(ObjectType.SYSTEM).getAllNodes().size() + " platforms\n"
                      + dl.getMetrics(ObjectType.SYSTEM).getAllNodes().size() + " metrics\n"
                      + dl.getInterval() + " data-interval\n";

              // Sums the sizes of the collections under every summary-type key; for example, keys
              // holding 2 and 3 entries give "5 summary-types".
              int count = 0;
              for (String m : dl.getSummaryTypeMap().keySet())
                count += dl.getSummaryTypeMap().get(m).size();
              str += count + " summary-types\n";

              tb.setValue(str);
            }
          }
          else if (action == GET_METRIC_SUPPORT)
          {
            // nothing is shown for metric support
          }
          else if (action == MESSAGES)
          {
            // Request-history view: a splittable west list of entries, and a center split into a
            // request box (north) and a response box (center).
            center.getChildren().clear();
            Borderlayout bl = new Borderlayout();
            bl.setParent(center);
            new West().setParent(bl);
            bl.getWest().setSplittable(true);
            new Center().setParent(bl);
            bl.getWest().setSize("100px");

            final DateFormat df = new SimpleDateFormat("HH:mm.ss");

            final Listbox lb = new Listbox();
            lb.setVflex(true);
            lb.setParent(bl.getWest());

            for (Pair<EventMessage, EventMessage> p : dl.getRequestHistory())
            {
              // The label is "Req" when the pair holds a response and "Event" otherwise, followed
              // by the first message's time in HH:mm.ss, for example "Req 09:15.30". The pair
              // itself becomes the item value.
              String label = (p.getSecond() == null ? "Event " : "Req ")
                      + df.format(p.getFirst().getTime());
              new Listitem(label, p).setParent(lb);
            }
            new Listhead().setParent(lb);
            new Listheader().setParent(lb.getListhead());

            Borderlayout centerBL = new Borderlayout();
            centerBL.setParent(bl.getCenter());
            new North().setParent(centerBL);
            centerBL.getNorth().setSplittable(true);
            centerBL.getNorth().setSize("140px");
            new Center().setParent(centerBL);
            new Caption("Request").setParent(centerBL.getNorth());
            new Caption("Response").setParent(centerBL.getCenter());
            final Textbox msg1TB = new Textbox();
            msg1TB.setParent(centerBL.getNorth());
            msg1TB.setVflex("true");
            msg1TB.setHflex("true");
            msg1TB.setMultiline(true);

            final Textbox msg2TB = new Textbox();
            msg2TB.setParent(centerBL.getCenter());
            msg2TB.setVflex("true");
            msg2TB.setHflex("true");
            msg2TB.setMultiline(true);

            // Showing an entry clears both boxes first, then fills the request from the first
            // message and the response from the second, each only when present.
            lb.addEventListener(Events.ON_SELECT, new EventListener<Event>()
            {
              @Override
              public void onEvent(Event event) throws Exception
              {
                Listitem li = lb.getSelectedItem();
                msg1TB.setValue("");
                msg2TB.setValue("");
                if (li != null)
                {
                  Pair<EventMessage, EventMessage> p = (Pair<EventMessage, EventMessage>) li.getValue();
                  if (p.getFirst() != null)
                    msg1TB.setValue(p.getFirst().getMessage());
                  if (p.getSecond() != null)
                    msg2TB.setValue(p.getSecond().getMessage());
                }
              }
            });
            // Selecting an item in code fires no ON_SELECT, so the event is posted to show the
            // first entry straight away.
            if (lb.getItemCount() > 0)
            {
              lb.setSelectedIndex(0);
              Events.postEvent(Events.ON_SELECT, lb, null);
            }
          }//end message view
          else if (action == REQUEST_RESPONSE)
          {
            // Single-request tester: the north holds the destination picker, the request box and
            // Send; the center shows the response.
            center.getChildren().clear();
            Borderlayout bl = new Borderlayout();
            bl.setParent(center);
            new North().setParent(bl);
            bl.getNorth().setSplittable(true);
            new Center().setParent(bl);
            bl.getNorth().setSize("320px");

            Vlayout vl = new Vlayout();
            vl.setParent(bl.getNorth());

            Hlayout hl = new Hlayout();
            hl.setParent(vl);
            new Label("Request for ").setParent(hl);

            final Listbox queueLB = new Listbox();
            queueLB.setMold("select");
            // data-request-q is the only destination unless App.isDas(), which adds the UI and job
            // queues and the control topic.
            new Listitem("data-request-q").setParent(queueLB);
            if( App.isDas() )
            {
              new Listitem("data-ui-q").setParent(queueLB);
              new Listitem("data-job-q").setParent(queueLB);
              new Listitem("data-control-t").setParent(queueLB);
            }


            queueLB.setSelectedIndex(0);
            queueLB.setParent(hl);
            new Space().setParent(hl);

            // The request text is restored from the window attribute "request" and saved back on
            // each ON_CHANGING, so it survives action switches and rebuilds.
            final Textbox reqTB = new Textbox((String) window.getAttribute("request"));
            reqTB.setParent(vl);
            reqTB.addEventListener(Events.ON_CHANGING, new EventListener<InputEvent>()
            {
              @Override
              public void onEvent(InputEvent event) throws Exception
              {
                window.setAttribute("request", reqTB.getValue());
              }
            });
            reqTB.setStyle("font-family:courier");
            reqTB.setMultiline(true);
            reqTB.setRows(10);
            reqTB.setHflex("true");

            final Textbox respTB = new Textbox();
            respTB.setParent(bl.getCenter());
            respTB.setVflex("true");
            respTB.setHflex("true");
            respTB.setMultiline(true);
            respTB.setStyle("font-family:courier");

            Hbox sendBHbox = new Hbox();
            sendBHbox.setParent(vl);
            sendBHbox.setStyle("margin-left:auto; margin-right:auto");
            Button sendB = new Button("Send");
            sendB.setParent(sendBHbox);
            sendB.addEventListener(Events.ON_CLICK, new EventListener<Event>()
            {

              @Override
              public void onEvent(Event event) throws Exception
              {
                // Without a connected data service, the send is refused with an error box.
                if (App.getDataService() == null || !App.getDataService().isConnected())
                  Messagebox.show("Not Connected to Message Broker", "Unable to Send",
                          Messagebox.OK, Messagebox.ERROR);
                else
                {
                  String queueOrTopicName = queueLB.getSelectedItem().getLabel();
                  // Each click creates a new RemoteClient. sendText runs on the UI thread, its
                  // return value replaces the response box, and the client is stopped afterwards.
                  RemoteClient rc = new RemoteClient(queueOrTopicName);
                  respTB.setValue(rc.sendText(reqTB.getValue()));
                  rc.stop();
                }

              }
            });

          }
          else if ( action.equalsIgnoreCase(BATCH_TESTING ) )
          {
            // Batch tester: like the request view, but the center is split into a west list of
            // finished requests and a response box.
            center.getChildren().clear();
            Borderlayout bl = new Borderlayout();
            bl.setParent(center);
            new North().setParent(bl);
            bl.getNorth().setSplittable(true);
            new Center().setParent(bl);
            bl.getNorth().setSize("320px");

            Vlayout vl = new Vlayout();
            vl.setParent(bl.getNorth());

            Hlayout hl = new Hlayout();
            hl.setParent(vl);
            new Label("Batch Multiple Requests For Queue: ").setParent(hl);

            final Listbox queueLB = new Listbox();
            queueLB.setParent(hl);
            queueLB.setMold("select");
            new Listitem("data-request-q").setParent(queueLB);
            // Job and UI queues are offered only when App.isDas(); the control topic is not
            // offered here.
            if( App.isDas() )
            {
              new Listitem("data-job-q").setParent(queueLB);
              new Listitem("data-ui-q").setParent(queueLB);
            }
            new Space().setParent(hl);
            new Label(" Use '---' as a separator").setParent(hl);

            queueLB.setSelectedIndex(0);

            final Textbox reqTB = new Textbox((String) window.getAttribute("request"));
            reqTB.setParent(vl);
            reqTB.addEventListener(Events.ON_CHANGING, new EventListener<InputEvent>()
            {
              @Override
              public void onEvent(InputEvent event) throws Exception
              {
                window.setAttribute("request", reqTB.getValue());
              }
            });
            reqTB.setStyle("font-family:courier");
            reqTB.setMultiline(true);
            reqTB.setRows(10);
            reqTB.setHflex("true");

            Borderlayout southBL = new Borderlayout();
            southBL.setParent(bl.getCenter());
            West southWest = new West();
            southWest.setParent(southBL);
            southWest.setWidth("150px");
            batchLB = new Listbox();
            batchLB.setParent(southWest);
            batchLB.setVflex(true);

            Center southCenter = new Center();
            southCenter.setParent(southBL);

            final Textbox respTB = new Textbox();
            respTB.setParent(southCenter);
            respTB.setVflex("true");
            respTB.setHflex("true");
            respTB.setMultiline(true);
            respTB.setStyle("font-family:courier");

            // This timer moves batchResponses into batchLB once per second, so results appear in
            // completion order rather than request order. batchTimer is null here after the
            // listener's reset, so each build of this view gets a new timer.
            if (batchTimer == null)
            {
              batchTimer = new Timer(1000);
              batchTimer.setParent(hl);
              batchTimer.setRepeats(true);
              batchTimer.addEventListener(Events.ON_TIMER, new EventListener<Event>()
              {
                @Override
                public void onEvent(Event event) throws Exception
                {
                  while (batchResponses.size() > 0)
                  {
                    Pair<String, String> p = batchResponses.remove(0);
                    new Listitem(p.getFirst(), p.getSecond()).setParent(batchLB);
                  }
                }
              });
              batchTimer.start();
            }//end timer

            // Selecting a finished request shows its response, which is kept as the item value.
            batchLB.addEventListener(Events.ON_SELECT, new EventListener<Event>()
            {
              @Override
              public void onEvent(Event event) throws Exception
              {
                respTB.setValue("");
                Listitem li = batchLB.getSelectedItem();
                if (li != null)
                  respTB.setValue(li.getValue().toString());
              }
            });

            Hbox sendBHbox = new Hbox();
            sendBHbox.setParent(vl);
            sendBHbox.setStyle("margin-left:auto; margin-right:auto");
            Button sendB = new Button("Send");
            sendB.setParent(sendBHbox);
            sendB.addEventListener(Events.ON_CLICK, new EventListener<Event>()
            {

              @Override
              public void onEvent(Event event) throws Exception
              {
                if (App.getDataService() == null || !App.getDataService().isConnected())
                  Messagebox.show("Not Connected to Message Broker", "Unable to Send",
                          Messagebox.OK, Messagebox.ERROR);
                else
                {
                // Previous results are cleared before the new batch is sent.
                respTB.setValue("");
                batchLB.getItems().clear();

                // Splits the text on "---" and sends each piece unchanged, newlines included. For
                // example, "a\n---\nb" sends "a\n" and "\nb"; text without a separator becomes a
                // single request.
                String[] requests = reqTB.getValue().split("---");
                final String queueName = queueLB.getSelectedItem().getLabel();
                for (final String request : requests)
                {
                  // The pool has one core thread, at most ten, and a hand-off queue. If all ten
                  // threads are busy, CallerRunsPolicy runs the task on this UI thread, so the
                  // click waits until that request finishes. Idle extra threads end after fifteen
                  // seconds.
                  exec.submit(new Runnable()
                  {
                    @Override
                    public void run()
                    {
                      try
                      {
                        // Each task opens its own RemoteClient, waits for the reply, stops the
                        // client and queues the pair. A failure only prints a stack trace, so that
                        // request never appears in the list.
                        RemoteClient rc = new RemoteClient(queueName);
                        logger.debug("requesting: " + request);
                        String response = rc.sendText(request);
                        rc.stop();
                        batchResponses.add(new Pair<String, String>(request, response));
                      }
                      catch (Exception e)
                      {
                        e.printStackTrace();
                      }
                    }
                  });
                }
                }

              }
            });
          }
          else if( action.equalsIgnoreCase( TOPIC_RESPONSE_TESTING ) )
          {
            // Topic tester: publishes one request to data-control-t and collects one reply per
            // data-service instance.
            center.getChildren().clear();
            Borderlayout bl = new Borderlayout();
            bl.setParent(center);
            new North().setParent(bl);
            bl.getNorth().setSplittable(true);
            new Center().setParent(bl);
            bl.getNorth().setSize("320px");

            Vlayout vl = new Vlayout();
            vl.setParent(bl.getNorth());

            Hlayout hl = new Hlayout();
            hl.setParent(vl);
            new Label("Submit Request to Topic: ").setParent(hl);

            final Listbox queueLB = new Listbox();
            queueLB.setParent(hl);
            queueLB.setMold("select");
            new Listitem("data-control-t").setParent(queueLB);
            new Space().setParent(hl);

            queueLB.setSelectedIndex(0);

            new Space().setParent(hl);

            final Textbox reqTB = new Textbox((String) window.getAttribute("request"));
            reqTB.setParent(vl);
            // Setting the text right after construction replaces the restored text with a
            // get-status request, so each build of this view starts from that request.
            reqTB.setText("{\"request\":\"get-status\"}");
            reqTB.addEventListener(Events.ON_CHANGING, new EventListener<InputEvent>()
            {
              @Override
              public void onEvent(InputEvent event) throws Exception
              {
                window.setAttribute("request", reqTB.getValue());
              }
            });
            reqTB.setStyle("font-family:courier");
            reqTB.setMultiline(true);
            reqTB.setRows(10);
            reqTB.setHflex("true");

            Borderlayout southBL = new Borderlayout();
            southBL.setParent(bl.getCenter());
            West southWest = new West();
            southWest.setParent(southBL);
            southWest.setWidth("150px");
            batchLB = new Listbox();
            batchLB.setParent(southWest);
            batchLB.setVflex(true);

            Center southCenter = new Center();
            southCenter.setParent(southBL);

            final Textbox respTB = new Textbox();
            respTB.setParent(southCenter);
            respTB.setVflex("true");
            respTB.setHflex("true");
            respTB.setMultiline(true);
            respTB.setStyle("font-family:courier");

            // Copy of the instance list, used as a countdown of replies still expected. It is a
            // CopyOnWriteArrayList because the JMS listener thread removes from it.
            final CopyOnWriteArrayList<String> dasInstances;

            if (null == App.getDataService())
            {
              dasInstances = new CopyOnWriteArrayList<String>();
            }
            else
            {
              dasInstances = new CopyOnWriteArrayList<String>(
                      App.getDataService().getInstances());
            }

            // First entry in the result list. Its label fixes the instance count at build time;
            // its value, shown when the entry is selected, is updated to the remaining count.
            final Listitem countRemainingListItem = new Listitem(
                    "DAS Instances ( " + dasInstances.size() + " ) : ",
                    dasInstances.size());
            countRemainingListItem.setParent(batchLB);

            if (batchTimer == null)
            {
              batchTimer = new Timer(1000);
              batchTimer.setParent(hl);
              batchTimer.setRepeats(true);
              batchTimer.addEventListener(Events.ON_TIMER, new EventListener<Event>()
              {
                @Override
                public void onEvent(Event event) throws Exception
                {
                  while (batchResponses.size() > 0)
                  {
                    Pair<String, String> p = batchResponses.remove(0);
                    new Listitem(p.getFirst(), p.getSecond()).setParent(batchLB);
                  }
                }
              });
                batchTimer.start();
            }//end timer

            batchLB.addEventListener(Events.ON_SELECT, new EventListener<Event>()
            {
              @Override
              public void onEvent(Event event) throws Exception
              {
                respTB.setValue("");
                Listitem li = batchLB.getSelectedItem();
                if (li != null)
                  respTB.setValue(li.getValue().toString());
              }
            });

            Hbox sendBHbox = new Hbox();
            sendBHbox.setParent(vl);
            sendBHbox.setStyle("margin-left:auto; margin-right:auto");
            final Button sendB = new Button("Send");
            sendB.setParent(sendBHbox);
            sendB.addEventListener(Events.ON_CLICK, new EventListener<Event>()
            {

              @Override
              public void onEvent(Event event) throws Exception
              {
                if (App.getDataService() == null || !App.getDataService().isConnected())
                {
                  Messagebox.show("Not Connected to Message Broker", "Unable to Send",
                          Messagebox.OK, Messagebox.ERROR);
                }
                else
                {
                  // Each send refreshes the countdown from the current instance list and puts the
                  // count entry back into the cleared list.
                  respTB.setValue("");
                  batchLB.getItems().clear();
                  dasInstances.clear();
                  dasInstances.addAll(App.getDataService().getInstances());
                  countRemainingListItem.setValue(dasInstances.size());
                  countRemainingListItem.setParent(batchLB);
                  final String request = reqTB.getValue();


                  // Publishes on a pool thread. publishTextWithResponse takes a listener that is
                  // called for each reply, and rc.stop runs once that call returns.
                  getStatusFuture =  exec.submit(new Runnable()
                  {
                    @Override
                    public void run()
                    {
                      try
                      {
                        String topicName = queueLB.getSelectedItem().getLabel();
                        RemoteClient rc = new RemoteClient(topicName);
                        logger.debug("requesting: " + request);
                        rc.publishTextWithResponse(topicName, request, new MessageListener()
                        {
                          @Override
                          public void onMessage(Message message)
                          {
                            try
                            {
                              // Each reply is parsed as JSON, and its "host" field labels the list
                              // entry, for example " host : h1", with the raw text as the value.
                              TextMessage textMessage = (TextMessage) message;
                              JSONParser jsonParser = new JSONParser();
                              String text = textMessage.getText();
                              JSONObject responseObj = (JSONObject) jsonParser.parse(text);
                              String hostName = (String) responseObj.get("host");
                              batchResponses.add(
                                      new Pair<String, String>(" host : " + hostName, text));
                              // Removes one expected instance per reply, whichever host answered.
                              // With three instances, the third reply empties the list, cancels
                              // the send task if it is still running, and re-enables Send. Later
                              // replies leave the count at zero.
                              if( ! dasInstances.isEmpty() )
                                dasInstances.remove(dasInstances.size() -1 );

                              countRemainingListItem.setValue( dasInstances.size() );
                              if( dasInstances.isEmpty() )
                              {
                                if (!getStatusFuture.isDone() && !getStatusFuture.isCancelled())
                                {
                                  try
                                  {
                                    logger.info("Finished processing responses... Cancelling Thread...");
                                    getStatusFuture.cancel(true);
                                  }
                                  catch (Exception e)
                                  {
                                    logger.error("Exception trying to cancel the " +
                                      "getStatusFuture.", e);
                                  }
                                }
                                sendB.setDisabled(false);
                              }

                              logger.debug(textMessage.getText());
                            }
                            catch (JMSException e)
                            {
                              logger.info("Error trying retrieve Text from TextMessage.", e);
                            }
                            catch (ParseException e)
                            {
                              logger.info("Error trying parse text into JSON object.", e);
                            }
                          }
                        });
                        rc.stop();
                      }
                      catch (Exception e)
                      {
                        logger.error("Exception while processing sending topic call" +
                                " and waiting for responses to temp Queue.",
                                e);
                      }
                    }
                  });
                }
              }
            });
          }
          else
          {
            // Items built from action names carry no value, so the four list actions reach
            // createListboxPanelFor here; a Datasource value leaves the panel empty.
            if (lb.getSelectedItem().getValue() instanceof Datasource)
            {
              center.getChildren().clear();
            }
            else
              createListboxPanelFor(center, action);
          }
        }
      });
      // No remembered action matched, so the first action is chosen.
      if (lb.getSelectedIndex() == -1)
        lb.setSelectedIndex(0);
      // The event is posted rather than sent, so the panel is built in a later event, after this
      // rebuild completes.
      Events.postEvent(Events.ON_SELECT, lb, null);
    }

  }

  /**
   * Reads the current data layer from App; it is null when no data service is enabled.
   */
  private void getDataLayer()
  {
    dl = App.getData();
  }

  /**
   * Collects the metrics of every object type, keeping those whose path or data-type simple name
   * contains the filter, ignoring case; an empty or null filter keeps all of them. For example,
   * "int" matches a metric of type Integer. Metrics without a data type are then dropped, because
   * the metrics renderer reads that name, and the rest are sorted by path ignoring case.
   */
  private ListModel<Metric> filterMetrics(String filterText)
  {
    ListModelList<Metric> ret = new ListModelList<Metric>();

    for (ObjectType ot : dl.getObjectTypes())
    {
      Collection<Metric> all = dl.getMetrics(ot).getAllNodes();
      if (StringUtils.isEmpty(filterText))
      {
        ret.addAll(all);
      }
      else
      {
        filterText = filterText.toLowerCase();
        for (Metric m : all)
          if (m.getPath().toLowerCase().contains(filterText)
                  || (m.getDataType() != null && m.getDataType().getSimpleName().toLowerCase().contains(filterText)))
            ret.add(m);
      }
    }

    // drop metrics without a data type
    Iterator<Metric> it = ret.iterator();
    while (it.hasNext())
    {
      Metric m = it.next();
      if (m.getDataType() == null)
        it.remove();
    }
    // sort by path
    Collections.sort(ret, new Comparator<Metric>()
    {
      @Override
      public int compare(Metric o1, Metric o2)
      {
        return o1.getPath().compareToIgnoreCase(o2.getPath());
      }
    });

    return ret;
  }

  /**
   * Gathers the top-level objects of every object type through a TreeSet, so each type's objects
   * are ordered and deduplicated by AnObject's own ordering. An object matches on its name, its
   * platform name or its "os" property, ignoring case. The filter is lowercased before the empty
   * check, so it must not be null.
   */
  private ListModel<AnObject> filterAnObjects(String filterText)
  {
    filterText = filterText.toLowerCase();

    ListModelList<AnObject> ret = new ListModelList<AnObject>();

    for (ObjectType ot : dl.getObjectTypes())
    {
      TreeSet<AnObject> all = new TreeSet<AnObject>(dl.getTopLevelObjects(ot));
      if (StringUtils.isEmpty(filterText))
        ret.addAll(all);
      else
      {
        for (AnObject o : all)
        {
          if (o.getName().toLowerCase().contains(filterText)
                  || o.getPlatform().getName().toLowerCase().contains(filterText)
                  || (o.getProperty("os") != null && ((String) o.getProperty("os")).toLowerCase().contains(filterText)))
            ret.add(o);
        }
      }
    }
    return ret;
  }

  /**
   * Returns every object type except the root "/" whose path or icon contains the filter, ignoring
   * case. An empty filter matches all of them, since every string contains "". Results are in
   * natural ObjectType order.
   */
  private ListModel<ObjectType> filterObjectTypes(String filterText)
  {

    filterText = filterText.toLowerCase();
    ListModelList<ObjectType> ret = new ListModelList<ObjectType>();
    for (ObjectType ot : dl.getObjectTypes().getAllNodes())
    {
      if (ot.getPath().equals("/"))
        continue;
      if (ot.getPath().toLowerCase().contains(filterText)
              || ot.getIcon().toLowerCase().contains(filterText))
        ret.add(ot);
    }
    Collections.sort(ret);
    return ret;
  }

  /**
   * Returns the platforms of every object type whose own path or object-type path contains the
   * filter, ignoring case, in natural Platform order.
   */
  private ListModel<Platform> filterPlatforms(String filterText)
  {
    filterText = filterText.toLowerCase();
    ListModelList<Platform> ret = new ListModelList<Platform>();

    for (ObjectType ot : dl.getObjectTypes())
    {
      Collection<Platform> all = dl.getPlatforms(ot).getAllNodes();
      for (Platform p : all)
        if (p.getPath().toLowerCase().contains(filterText)
                || p.getObjectType().getPath().toLowerCase().contains(filterText))
          ret.add(p);
    }

    Collections.sort(ret);
    return ret;
  }


  public void onClick$createB(Event ev) throws Exception
  {
  }

  /**
   * Closing unregisters the observer, detaches the window, then stops the tester timer if one
   * exists.
   */
  public void onClick$closeB(Event ev) throws InterruptedException
  {
    cleanup();
    window.detach();

    if( batchTimer != null )
      batchTimer.stop();
  }

  @Override
  public void cleanup()
  {
    dl = null;
    com.sl.surveyor.event.Events.removeEventListener(dObs);
    super.cleanup();
  }

  /**
   * Observer callback from the DesktopObserver: rereads the data layer and rebuilds the whole
   * form, logging the class name of arg as the reason, so arg must not be null.
   */
  @Override
  public void update(Observable o, Object arg)
  {
    getDataLayer();
    populateForm(arg.getClass().getSimpleName());
  }

  /**
   * Builds a filter bar over a list paged at 300 rows for one of the four list actions. The filter
   * button, or Enter in the textbox (forwarded as a click), asks filter for a new model, stores
   * the text in the window attribute "filter" for the next build, and shows the match count.
   */
  private void createListboxPanelFor(Center center, final String type)
  {
    center.getChildren().clear();

    final Listbox lb = new Listbox();
    lb.setMold("paging");
    lb.setPageSize(300);
    lb.setVflex(true);

    Borderlayout objBL = new Borderlayout();
    objBL.setParent(center);
    new North().setParent(objBL);
    Hbox northHB = new Hbox();
    northHB.setParent(objBL.getNorth());
    northHB.setHflex("true");
    northHB.setStyle("margin:1px");
    new Label("Filter: ").setParent(northHB);
    final Textbox filterTB = new Textbox((String) window.getAttribute("filter"));
    filterTB.setParent(northHB);
    final Button filterB = new Button("", "/images/Filter 16 n p.png");
    filterB.setSclass("imageButton");
    filterB.setTooltiptext("Only show items matching this text");
    filterB.setHeight("18px");
    filterB.setParent(northHB);
    Space sp = new Space();
    sp.setHflex("true");
    sp.setParent(northHB);
    final Label countL = new Label();
    countL.setParent(northHB);

    filterTB.setWidth("200px");
    filterTB.addForward(Events.ON_OK, filterB, Events.ON_CLICK);

    filterB.addEventListener(Events.ON_CLICK, new EventListener<Event>()
    {
      @Override
      public void onEvent(Event ev) throws Exception
      {
        ListModel<?> newModel = filter(filterTB.getValue(), type);
        window.setAttribute("filter", filterTB.getValue());
        lb.setModel(newModel);
        countL.setValue(lb.getModel().getSize() + " matches");

      }
    });

    new Center().setParent(objBL);

    lb.setParent(objBL.getCenter());
    new Listhead().setParent(lb);
    List<String> colNames = new ArrayList<String>();

    ListitemRenderer<? extends Object> ir = null;

    // Columns and renderer are chosen by comparing type with the constants by reference; any other
    // type leaves no columns and a null renderer.
    if (type == GET_OBJECT_TYPES)
    {
      colNames = Arrays.asList(new String[]
      {"Object Type", "Icon", "Persistent"});
      ir = new ListitemRenderer<ObjectType>()
      {
        @Override
        public void render(Listitem item, ObjectType d, int index) throws Exception
        {
          new Listcell(d.getPath()).setParent(item);
          new Listcell("", d.getIconPath()).setParent(item);
          new Listcell("" + d.isPersistent()).setParent(item);
        }
      };
    }
    else if (type == GET_OBJECTS)
    {
      colNames = Arrays.asList(new String[]
      {"Name", "Object Type", "Platform", "Modules"});
      ir = new ListitemRenderer<AnObject>()
      {
        @Override
        public void render(Listitem item, AnObject data, int index) throws Exception
        {
          new Listcell(data.getName()).setParent(item);
          new Listcell(data.getType().getPath()).setParent(item);
          new Listcell(data.getPlatform().getName()).setParent(item);
          new Listcell("" + data.getProperty("modules")).setParent(item);
        }
      };
    }
    else if (type == GET_PLATFORMS)
    {
      colNames = Arrays.asList(new String[]
      {"Platform", "Object Type"});
      ir = new ListitemRenderer<Platform>()
      {
        @Override
        public void render(Listitem item, Platform data, int index) throws Exception
        {
          new Listcell(data.getPath()).setParent(item);
          new Listcell(data.getObjectType().getPath()).setParent(item);
        }
      };
    }
    else if (type == GET_METRICS)
    {
      colNames = Arrays.asList(new String[]
      {"Name", "Object Type", "Data Type"});
      ir = new ListitemRenderer<Metric>()
      {
        @Override
        public void render(Listitem item, Metric data, int index) throws Exception
        {
          new Listcell(data.getPath()).setParent(item);
          new Listcell(data.getObjectType().getPath()).setParent(item);
          new Listcell(data.getDataType().getSimpleName()).setParent(item);
        }
      };
    }

    for (String colName : colNames)
    {
      Listheader lh = new Listheader(colName);
      // "auto" sort lets each column be sorted by clicking its header.
      lh.setSort("auto");
      lh.setParent(lb.getListhead());
    }
    lb.setItemRenderer(ir);
    // Posting ON_OK triggers the forwarded click, so the list loads at once using the saved
    // filter.
    Events.postEvent(Events.ON_OK, filterTB, null);


  }

  /**
   * Dispatches to the filter method for the action label, compared by reference; returns null for
   * any other label.
   */
  protected ListModel<?> filter(String filterText, String type)
  {
    if (type == GET_OBJECT_TYPES)
      return filterObjectTypes(filterText);
    if (type == GET_PLATFORMS)
      return filterPlatforms(filterText);
    if (type == GET_METRICS)
      return filterMetrics(filterText);
    if (type == GET_OBJECTS)
      return filterAnObjects(filterText);
    return null;
  }


}
