/*
 * Runs a load test that repeatedly sends get-model-input requests for top-level systems through a
 * RemoteClient and lists requested and received models in two paged list boxes. doAfterCompose
 * sets up the renderers, the speed slider and a one-second timer. The start button builds a
 * working set of system and interval pairs for the "Yesterday" interval. It then submits a worker
 * that sends them either continuously at the slider rate or once through as a fixed burst. The
 * worker and the reply listeners only append to copy-on-write lists, which the timer drains into
 * the list models and uses to update the counts and the queue slider. cleanup stops the worker,
 * the timer and the client, and unregisters the desktop observer.
 */
package com.sl.surveyor.ui;

import com.sl.surveyor.App;
import com.sl.surveyor.data.AnObject;
import com.sl.surveyor.data.Interval;
import com.sl.surveyor.data.ObjectType;
import com.sl.surveyor.data.source.Datasource;
import com.sl.surveyor.data.source.DatasourceStatusEvent;
import com.sl.surveyor.event.DesktopObserver;
import com.sl.surveyor.event.Events;
import com.sl.surveyor.interval.IntervalDefinition;
import com.sl.surveyor.pdr.RemoteClient;
import com.sl.util.Pair;

import jakarta.jms.JMSException;
import jakarta.jms.Message;
import jakarta.jms.MessageListener;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Observable;
import java.util.Observer;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.log4j.Logger;
import org.zkoss.zk.ui.Component;
import org.zkoss.zk.ui.event.Event;
import org.zkoss.zk.ui.event.EventListener;
import org.zkoss.zul.Auxheader;
import org.zkoss.zul.Button;
import org.zkoss.zul.Intbox;
import org.zkoss.zul.Label;
import org.zkoss.zul.ListModelList;
import org.zkoss.zul.Listbox;
import org.zkoss.zul.Listcell;
import org.zkoss.zul.Listitem;
import org.zkoss.zul.ListitemRenderer;
import org.zkoss.zul.Messagebox;
import org.zkoss.zul.Slider;
import org.zkoss.zul.Timer;

public class ModelLoadWindow extends SurveyorForwardComposer  {

	private static final long serialVersionUID = 1L;
	private final static Logger logger = Logger.getLogger(ModelLoadWindow.class.getName());

	RemoteClient remoteClient=null;
	Button startB;
	Button stopB;
	Button closeB;
	Button clearB;
	Listbox requestedLB;
	Listbox receivedLB;
	/**
	 * Pairs still to send; in continuous mode each sent pair is appended back so the systems
	 * cycle, and in burst mode the list shrinks to empty.
	 */
	private List<Pair<AnObject,Interval>> workingSet;

	Slider speedSL;
	Slider queueSL;
	Intbox burstIB;
	Label speedL;
	Label queueL;
	Label burstL;

	private Timer timer;

	ListModelList<AnObject> requestedModel = new ListModelList<AnObject>();
	ListModelList<Pair<AnObject,Long>> receivedModel = new ListModelList<Pair<AnObject,Long>>();

	private AtomicInteger sCount=null;
	/**
	 * Filled by the worker thread and by reply callbacks; only the timer handler moves entries
	 * into the list models.
	 */
	private List<AnObject> requests = new    CopyOnWriteArrayList<AnObject>();
	private List<Pair<AnObject,Long>> received = new    CopyOnWriteArrayList<Pair<AnObject,Long>>();
	/**
	 * Handle of the submitted worker; it is cancelled with an interrupt on restart, stop and
	 * cleanup.
	 */
	private Future<?> t;

	DesktopObserver dObs;
	AtomicInteger receivedLBcount = new AtomicInteger(0);

	public ModelLoadWindow() {
		super();

	}

	@Override
	public void doAfterCompose(Component comp) throws Exception {
		super.doAfterCompose(comp);

		speedSL.setMinpos(1);
		speedSL.setMaxpos(100);
		// The starting rate is 2 requests per second; the worker reads the rate from speedL on
		// each cycle.
		speedSL.setCurpos(2);
		speedL.setValue("2");

		speedSL.addEventListener("onScroll", new EventListener<Event>() {

			@Override
			public void onEvent(Event event) throws Exception {
				speedL.setValue(""+speedSL.getCurpos());
			}
		});

		remoteClient = new RemoteClient();

		requestedLB.setItemRenderer(new ListitemRenderer<AnObject>() {

			@Override
			public void render(Listitem li, AnObject o, int index) throws Exception {
				new Listcell (o.getName()).setParent(li);
				new Listcell ((String)o.getProperty("os")).setParent(li);
				new Listcell (""+DateFormat.getTimeInstance().format(new Date())).setParent(li);
			}
		});
		receivedLB.setItemRenderer(new ListitemRenderer<Pair<AnObject,Long>>() {

			@Override
			public void render(Listitem li, Pair<AnObject,Long> p, int index) throws Exception {
				new Listcell (p.getFirst().getName()).setParent(li);
				new Listcell ((String)p.getFirst().getProperty("os")).setParent(li);
				new Listcell (""+p.getSecond()+"ms").setParent(li);
			}
		});

		requestedLB.setModel(requestedModel);
		receivedLB.setModel(receivedModel);

		requestedLB.setMold("paging");
		receivedLB.setMold("paging");

		//create timer with event to sync JMS with list box
		timer = new Timer(1000);	
		timer.addEventListener("onTimer", new EventListener<Event> () {

			@Override
			public void onEvent(Event event) throws Exception {
				// Update of label UI elements:
				while(requests.size()>0) {
					requestedModel.add(requests.remove(0));
				}
				while(received.size()>0) {
					receivedModel.add(received.remove(0));
				}

				while(requests.size()>0) {
					requestedModel.add(requests.remove(0));
				}

				((Auxheader)window.getFellow("receivedAux")).setLabel("Received Models: "+receivedLB.getItemCount());
				((Auxheader)window.getFellow("requestedAux")).setLabel("Requested Models: "+requestedLB.getItemCount());

				//set slider
				int qlen = (requestedLB.getItemCount()-receivedLB.getItemCount());
				if(qlen > queueSL.getMaxpos())
					queueSL.setMaxpos(qlen);
				queueSL.setCurpos(qlen);
				queueL.setValue(""+qlen);

				//show burst remaining:
				if(burstIB.getValue()!= -1 && workingSet != null) 
					burstL.setValue(""+workingSet.size());
				else
					burstL.setValue("");

			}
		});
		timer.setRepeats(true);
		timer.setParent(window.getFellow("northHB"));
		timer.start();

		// Each notification to the observer re-enables the start button; the immediate update call
		// enables it at once.
		dObs = new DesktopObserver(this.desktop, new Observer() {
			public void update(Observable o, Object arg) {
				startB.setDisabled(false);
			}
		});
		dObs.update(null, null);

		Events.addEventListener(DatasourceStatusEvent.class, dObs);

	}

	public void onClick$startB(Event ev) throws InterruptedException {

		if(App.getData().getDatasources().size() == 0) {			
			Messagebox.show("No data services available","Not Ready",
					Messagebox.OK,Messagebox.ERROR);
			return;
		}
		//check servers are started:
		for(Datasource ds : App.getData().getDatasources().values()) {
			// Every datasource must be connected or refreshing; the first one in any other state
			// stops the run and is reported with its name and status.
			if(ds.getStatus() != Datasource.Status.connected && ds.getStatus() != Datasource.Status.refreshing) {
				Messagebox.show("Datasource "+ds.getName()+" is "+ds.getStatus(),"Not Ready",
						Messagebox.OK,Messagebox.ERROR);
				return;
			}
		}

		// Any earlier run is cancelled before the lists and counters are reset.
		if(t !=null) {
			t.cancel(true);
			t=null;
		}
		requestedModel.clear();
		receivedModel.clear();

		sCount=new AtomicInteger(0);
		remoteClient.resetCount();
		receivedLBcount=new AtomicInteger(0);

		workingSet = new ArrayList<Pair<AnObject,Interval>>();
		final boolean burstMode=(burstIB.getValue()!=-1);

		//do the work:
		IntervalDefinition intDef = App.getIntervals().getIntervalByName("Yesterday");
		Interval yesterdayI = intDef.buildInterval(null);

		if(!burstMode) {
			for(AnObject obj : App.getData().getTopLevelObjects(ObjectType.SYSTEM)) {
				workingSet.add(new Pair<AnObject, Interval>(obj, yesterdayI));
			}
		} else {

				int burstCount=burstIB.getValue();
				// Cycles through the systems until burstCount pairs are collected, e.g. 3 systems
				// and a burst of 7 add three, three, then one. The sizeBefore check ends the loop
				// when there are no systems, since otherwise it would never finish.
				while(workingSet.size() < burstCount) {
					int sizeBefore = workingSet.size();
					for(AnObject obj : App.getData().getTopLevelObjects(ObjectType.SYSTEM)) {
						workingSet.add(new Pair<AnObject, Interval>(obj, yesterdayI));
						if(workingSet.size() >= burstCount) {
							break;
						}
					}
					//no systems available
					if(workingSet.size() == sizeBefore) {
						break;
					}
				}

		}
		// Final local copy so that the worker keeps its own list even if a later start replaces
		// workingSet.
		final List<Pair<AnObject,Interval>> ws = workingSet;
		Runnable r = new Runnable() {
			@Override
			public void run() {
				while(!Thread.interrupted()) {


					if(!burstMode) {
						// Continuous mode waits 1000/speed ms per request, e.g. 250 ms at speed 4;
						// an interrupt during the sleep ends the worker.
						try { Thread.sleep((long) (1000.0/Integer.valueOf(speedL.getValue())));} 
						catch (InterruptedException e1) { break;}
					} else {
						// Burst mode sends without delay and stops once the working set is empty.
						if(ws.size() == 0)
							break;					
					}

					if(ws.size()>0) {
						// Takes the head pair and builds a JSON request carrying the system name
						// and the interval start and end as getTime() values.
						final Pair<AnObject, Interval> p = ws.remove(0);

						String request = 
								"{\r\n"+
										"  \"request\" : \"get-model-input\" , "+
										" \"requestParams\" : { \"system\" : \""+p.getFirst().getName()+"\" ,"+
										" \"interval\" : { \"start\" : "+p.getSecond().getStart().getTime()+" , \"end\" : "+p.getSecond().getEnd().getTime()+"} "+
										"}"+
										"}";

						try {
							// The system is listed as requested before sending, so the requested
							// count leads the received count.
							requests.add(p.getFirst());
							
							final Date before = new Date();
							logger.trace("send="+sCount.incrementAndGet());
							boolean sync=false;
						if(sync) {
							
							String response = remoteClient.sendText(request);
							if(response == null) {
								throw new Exception("repsonse is null");
							}
							final Date after = new Date();
							
							synchronized (received) {
								received.add(new Pair<AnObject, Long>(p.getFirst(), (after.getTime()-before.getTime())));
							}
						} else {
							// The reply listener records the time from just before sending until
							// the reply arrives.
							remoteClient.sendText(request,new MessageListener() {

								@Override
								public void onMessage(Message message) {
									
									received.add(new Pair<AnObject, Long>(p.getFirst(), (new Date().getTime()-before.getTime())));
									
								}
								
							});
						}
							// Continuous mode puts the pair back at the tail, so the systems are
							// sent round-robin.
							if(!burstMode) ws.add(p);
							
						} catch (JMSException e) { e.printStackTrace();}
						catch (InterruptedException e) { e.printStackTrace();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
			}
		};
		// Runs the loop on the application's worker service; the Future is kept so it can be
		// cancelled.
		t = App.getWorkerService().submit(r);
	}

	public void onClick$closeB(Event ev) throws InterruptedException {
		cleanup();
		window.detach();
	}
	public void onClick$stopB(Event ev) throws InterruptedException {
		// Only the worker is cancelled; the timer keeps running, so replies that arrive later
		// still appear in the list.
		if(t !=null) {
			t.cancel(true);
			t=null;
		}			
	}

	public void onClick$clearB(Event ev) throws InterruptedException {

		// Clears only the list models; entries still waiting in the copy-on-write lists appear on
		// the next timer tick.
		receivedModel.clear();
		requestedModel.clear();
	}

	@Override
	public void cleanup() {
		logger.info("SHUTTING DOWN ModelLoadWindow");
		if(t !=null) {
			t.cancel(true);
			t=null;
		}			
		if(timer !=null) timer.stop();
		if(remoteClient != null) {
			try {
				remoteClient.stop();
			} catch (Exception e) {
				e.printStackTrace();
			}						
		}
		// Unregisters the observer that was added for datasource status events in doAfterCompose.
		Events.removeEventListener(dObs);
		super.cleanup();
	}
}
