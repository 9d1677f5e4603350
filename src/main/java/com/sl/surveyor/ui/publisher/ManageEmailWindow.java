/*
 * Lists the records held in the application's email store and lets a publisher admin resend or
 * cancel them through a context menu. doAfterCompose subscribes a desktop observer to the emailer
 * fail, success and update events, and each of these events rebuilds the whole list through
 * handleEvent and show. Each row gets an icon cell built from the message's MIME parts. Clicking
 * an icon reloads the record from the store by id and then either opens or refocuses a content
 * window kept in contentWindows under that id, or downloads a Word attachment. Content windows are
 * destroyed with this window, and each one drops its own map entry when it closes.
 */
package com.sl.surveyor.ui.publisher;

import com.sl.security.UserPrivileges;
import com.sl.surveyor.App;
import com.sl.surveyor.event.DesktopObserver;
import com.sl.surveyor.event.Event;
import com.sl.surveyor.event.Events;
import com.sl.surveyor.publisher.EmailRecord;
import com.sl.surveyor.publisher.EmailerFailEvent;
import com.sl.surveyor.publisher.EmailerSuccessEvent;
import com.sl.surveyor.publisher.EmailerUpdateEvent;
import com.sl.surveyor.ui.SurveyorForwardComposer;
import com.sl.surveyor.ui.ZKUtils;

import java.io.File;
import java.io.IOException;
import java.text.DateFormat;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;
import java.util.Set;

import javax.mail.BodyPart;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.internet.MimeMessage;

import org.apache.log4j.Logger;
import org.zkoss.zhtml.Messagebox;
import org.zkoss.zk.ui.Component;
import org.zkoss.zk.ui.event.EventListener;
import org.zkoss.zk.ui.event.MouseEvent;
import org.zkoss.zul.Filedownload;
import org.zkoss.zul.Image;
import org.zkoss.zul.Label;
import org.zkoss.zul.Listbox;
import org.zkoss.zul.Listcell;
import org.zkoss.zul.Listitem;
import org.zkoss.zul.Menuitem;
import org.zkoss.zul.Menupopup;
import org.zkoss.zul.Popup;
import org.zkoss.zul.Vbox;
import org.zkoss.zul.Window;

public class ManageEmailWindow extends SurveyorForwardComposer {

    /**
     * Substrings matched against part content types; they also act as keys in createImage to
     * choose an icon.
     */
    private static final String TEXT_PLAIN = "text/plain";
    private static final String TEXT_HTML = "text/html";
    private static final String APPLICATION_MSWORD = "application/msword";
    private static final String APPLICATION_PDF = "application/pdf";
    private static final Logger logger = org.apache.log4j.Logger.getLogger(ManageEmailWindow.class);
    private static final long serialVersionUID = 1L;
    /**
     * Id of the context popup; emailLB.setContext refers to the popup by this id, so the two must
     * match.
     */
    private static final String RESEND = "resend";

    private Menupopup mp;
    private Listbox emailLB;
    private DesktopObserver dob;
    /**
     * Open content windows keyed by email record id, so a second click on the same record
     * refocuses its window instead of opening another; each window's onClose listener removes its
     * own entry.
     */
    private Map<Integer, EmailContentWindow> contentWindows;

    @Override
    public void doAfterCompose(Component comp) throws Exception {
        super.doAfterCompose(comp);

        contentWindows = new HashMap<Integer, EmailContentWindow>();

        ZKUtils.addPrivilegeCheck(window, UserPrivileges.Privilege.PUBLISHER_ADMIN);

        // The observer is bound to this component's desktop and forwards every event to
        // handleEvent; cleanup unregisters it.
        dob = new DesktopObserver(comp.getDesktop(), new Observer() {
            public void update(Observable o, Object event) {
                handleEvent((Event<?>) event);
            }
        });
        // Any of these three event types triggers a full rebuild of the list.
        Events.addEventListener(EmailerFailEvent.class, dob);
        Events.addEventListener(EmailerSuccessEvent.class, dob);
        Events.addEventListener(EmailerUpdateEvent.class, dob);

        // The menu's id must be set before the listbox looks up its context popup by RESEND.
        mp = new Menupopup();
        mp.setParent(self);
        mp.setId(RESEND);

        Menuitem mi = new Menuitem("Resend");
        mi.setParent(mp);
        emailLB.setContext(RESEND);
        mi.addEventListener("onClick", new EventListener() {
            public void onEvent(org.zkoss.zk.ui.event.Event event) throws Exception {
                onClick$resendMI(event);
            }
        });
        mi = new Menuitem("Cancel");
        mi.setParent(mp);
        mi.addEventListener("onClick", new EventListener() {
            public void onEvent(org.zkoss.zk.ui.event.Event event) throws Exception {
                onClick$cancelMI(event);
            }
        });

        // Swaps the first existing onClose listener for one that destroys every open content
        // window; at least one onClose listener must already be registered, because next() on an
        // empty iterator throws NoSuchElementException.
        self.removeEventListener("onClose", (EventListener) self.getListenerIterator("onClose").next());
        self.addEventListener("onClose", new EventListener() {
            public void onEvent(org.zkoss.zk.ui.event.Event event) throws Exception {
                // Loops over a copy so that contentWindows can change while the windows are
                // destroyed without a ConcurrentModificationException.
                for (EmailContentWindow subWindow : new HashSet<EmailContentWindow>(contentWindows.values())) {
                    subWindow.destroy();
                }
            }
        });
        show();
    }

    /**
     * Clears and rebuilds every row, ordered ascending by record id; a null or empty store leaves
     * the list empty. Runs once at compose and again on each subscribed event.
     */
    private void show() {

        emailLB.getItems().clear();
        List<EmailRecord> emails = (List<EmailRecord>) App.getEmailStore().getAllRecords();
        if (emails == null || emails.isEmpty()) {
            return;
        }

        Collections.sort(emails, new Comparator<EmailRecord>() {
            public int compare(EmailRecord o1, EmailRecord o2) {
                return o1.getId().compareTo(o2.getId());
            }
        });

        for (EmailRecord er : emails) {
            Listitem li = new Listitem();
            li.setValue(er);

            new Listcell(er.getSubject()).setParent(li);
            new Listcell(er.getRecipients()).setParent(li);
            // The timestamp uses a medium date style and a short time style.
            new Listcell(DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT).format(er.getFirstFailedAt())).setParent(li);

            // If reading the size, parsing the parts or building a cell fails, the rest of that
            // row's cells are skipped and the error is logged, but the shorter row is still added
            // below.
            MimeMessage message = er.getMimeMessage();
            try {

                // Integer division truncates: 1500 bytes shows "1 KB", anything under 1024 shows
                // "0 KB", and an unknown size of -1 also shows "0 KB".
                Listcell lc = new Listcell(message.getSize() / 1024 + " KB");
                lc.setStyle("text-align: right");
                lc.setParent(li);

                lc = createIconContentCell(message, er.getId());
                lc.setParent(li);

                // info
                lc = new Listcell();
                lc.setStyle("text-align: center");
                Image infoI = new Image("/images/Info Round Blue 16 n p.png");
                Popup tooltip = new Popup();
                tooltip.setWidth("450px");
                tooltip.setStyle("background:lightyellow");
                Vbox popupVB = new Vbox();
                new Label("Category Name: " + er.getCategoryName()).setParent(popupVB);
                new Label("Schedule Name: " + er.getViewName()).setParent(popupVB);
                new Label("Message: " + er.getErrorMessage()).setParent(popupVB);
                popupVB.setParent(tooltip);
                tooltip.setParent(lc);
                infoI.setTooltip(tooltip);
                lc.appendChild(infoI);
                lc.setParent(li);
            } catch (Exception e) {
                logger.warn(e.getMessage());
                logger.debug("", e);
            }

            li.setParent(emailLB);
        }
    }

    /**
     * Returns the record values of the selected rows; the result is never null and is empty when
     * nothing is selected.
     */
    private Set<EmailRecord> getSelectedRecords() {
        HashSet<EmailRecord> ret = new HashSet<EmailRecord>();
        for (Listitem li : emailLB.getSelectedItems()) {
            ret.add((EmailRecord) li.getValue());
        }
        return ret;
    }

    /**
     * Builds a cell with at most one icon. The message content must be a Multipart, otherwise a
     * ClassCastException propagates to show's catch. A message with zero parts gives an empty
     * cell.
     */
    private Listcell createIconContentCell(MimeMessage message, final Integer id) throws IOException, MessagingException {
        Listcell lc;
        lc = new Listcell();
        lc.setStyle("text-align: center");

        Object mailContent = message.getContent();
        Multipart mp = (Multipart) mailContent;
        int count = mp.getCount();

        if (count < 1) {
            return lc;
        }
        BodyPart firstBodyPart = mp.getBodyPart(0);
        // Checks run in order, so the String cast only happens for plain parts. A plain first part
        // with the link falls through when other parts exist: plain text plus a PDF gives a PDF
        // icon.
        if (firstBodyPart.getContentType().contains(TEXT_PLAIN)
                && ((String) firstBodyPart.getContent()).contains("Report Web Link:")
                && count == 1) {
            Image linkImage = createImage(TEXT_PLAIN, "View Email Text");
            lc.appendChild(linkImage);
            linkImage.addEventListener("onClick", new EventListener<MouseEvent>() {

                // Listeners capture only the id and re-read the record from the store at click
                // time, so they use the store's current message rather than the one shown when the
                // row was built.
                public void onEvent(MouseEvent event) throws Exception {
                    EmailRecord message = App.getEmailStore().getEmail(id);
                    Object mailContent = message.getMimeMessage().getContent();
                    Multipart mp = (Multipart) mailContent;
                    BodyPart firstBodyPart = mp.getBodyPart(0);
                    createContentWindow(id, firstBodyPart, TEXT_PLAIN);
                }

            });
            return lc;
        } else if (firstBodyPart.getContentType().contains(TEXT_HTML)) {
            Image htmlImage = createImage(TEXT_HTML, "index.html");
            lc.appendChild(htmlImage);
            htmlImage.addEventListener("onClick", new EventListener<MouseEvent>() {

                public void onEvent(MouseEvent event) throws Exception {
                    EmailRecord message = App.getEmailStore().getEmail(id);
                    Object mailContent = message.getMimeMessage().getContent();
                    Multipart mp = (Multipart) mailContent;
                    // The HTML window receives the whole multipart rather than a single part.
                    createHtmlContentWindow(id, mp);
                }

            });
            return lc;
        }


        // The scan starts at part 0 and returns at the first PDF or Word part, so a message with
        // two PDFs shows only the first.
        for (int i = 0; i < count; i++) {
            // Final copy of the index so the listener below can capture it.
            final Integer bodyPartIndex = i;
            BodyPart bp = mp.getBodyPart(i);
            if (bp.getContentType().contains(APPLICATION_PDF)) {
                String fileName = bp.getFileName();
                Image pdfImage = createImage(APPLICATION_PDF, fileName);
                lc.appendChild(pdfImage);
                pdfImage.addEventListener("onClick", new EventListener<MouseEvent>() {

                    public void onEvent(MouseEvent event) throws Exception {
                        EmailRecord message = App.getEmailStore().getEmail(id);
                        Object mailContent = message.getMimeMessage().getContent();
                        Multipart mp = (Multipart) mailContent;
                        createContentWindow(id, mp.getBodyPart(bodyPartIndex), APPLICATION_PDF);
                    }

                });
                return lc;
            } else if (bp.getContentType().contains(APPLICATION_MSWORD)) {
                String fileName = bp.getFileName();
                Image wordImage = createImage(APPLICATION_MSWORD, fileName);
                lc.appendChild(wordImage);
                wordImage.addEventListener("onClick", new EventListener<MouseEvent>() {

                    public void onEvent(MouseEvent event) throws Exception {
                        EmailRecord message = App.getEmailStore().getEmail(id);
                        Object mailContent = message.getMimeMessage().getContent();
                        Multipart mp = (Multipart) mailContent;
                        BodyPart bp = mp.getBodyPart(bodyPartIndex);
                        // Word attachments are streamed to the browser as a download instead of
                        // being shown in a window.
                        Filedownload.save(bp.getInputStream(), APPLICATION_MSWORD, bp.getFileName());
                    }
                });
                return lc;
            }
        }
        return lc;
    }

    /**
     * An unrecognised type leaves the image without a source.
     */
    private Image createImage(String applicationType, String tooltip) {
        Image image = new Image();
        image.setWidth("16px");
        image.setTooltiptext(tooltip);
        if (applicationType.equals(TEXT_PLAIN)) {
            image.setSrc("/images/Mail 16 n p.png");
        } else if (applicationType.equals(TEXT_HTML)) {
            image.setSrc("/images/Web Document 16 n p.png");
        } else if (applicationType.equals(APPLICATION_PDF)) {
            image.setSrc("/images/pdf24.png");
        } else if (applicationType.equals(APPLICATION_MSWORD)) {
            image.setSrc("/images/msword24.png");
        }
        return image;
    }

    /**
     * After a YES, removes each selected record from the store and deletes its file under the app
     * home's emails directory, then fires one EmailerUpdateEvent; this window's own observer
     * receives it and rebuilds the list.
     */
    public void onClick$cancelMI(org.zkoss.zk.ui.event.Event ev) throws InterruptedException {
        Set<EmailRecord> selectedRecords = getSelectedRecords();
        if (selectedRecords != null && selectedRecords.size() >= 1) {
            String warningMsg = "This will cancel resending the selected emails. Are you sure?";
            // Only a YES answer proceeds; NO leaves everything unchanged.
            if (Messagebox.show(warningMsg, "Cancel Email", Messagebox.YES | Messagebox.NO, Messagebox.QUESTION) == Messagebox.YES) {
                for (EmailRecord er : selectedRecords) {
                    App.getEmailStore().remove(er);
                    File emailDir = new File(App.getAppHome(), "emails");
                    File messageFile = new File(emailDir, er.getFileName());
                    messageFile.delete();
                    ZKUtils.logUserAction(ZKUtils.getUserName(), "Cancel Email " + er.getSubject());
                }
                Events.throwEventAsynch(new EmailerUpdateEvent());
            }
        } else {
            Messagebox.show("Please select the email you wish to cancel.", "Cancel Email", Messagebox.OK, Messagebox.EXCLAMATION);
        }
    }

    /**
     * Hands each selected record to the emailer after confirmation; the list is not rebuilt here,
     * only when one of the subscribed emailer events arrives.
     */
    public void onClick$resendMI(org.zkoss.zk.ui.event.Event ev) throws InterruptedException {
        Set<EmailRecord> selectedRecords = getSelectedRecords();
        if (selectedRecords != null && selectedRecords.size() >= 1) {
            String warningMsg = "This will resend the selected emails now. Are you sure?";
            if (Messagebox.show(warningMsg, "Resend Email", Messagebox.YES | Messagebox.NO, Messagebox.QUESTION) == Messagebox.YES) {
                for (EmailRecord er : selectedRecords) {
                    App.getEmailer().submit(er);
                    ZKUtils.logUserAction(ZKUtils.getUserName(), "Resend Email " + er.getSubject());
                }
            }
        } else {
            Messagebox.show("Please select the email you wish to Resend.", "Resend Email", Messagebox.OK, Messagebox.EXCLAMATION);
        }
    }

    /**
     * Synchronized so that overlapping event deliveries never rebuild the listbox at the same
     * time; failures are logged and not passed back to the event source.
     */
    synchronized private void handleEvent(Event<?> ev) {
        logger.debug("manage_emails: -->EVENT=" + ev);
        try {
            show();
        } catch (Exception e) {
            logger.warn(e.getMessage());
            logger.debug("", e);
        }
    }

    /**
     * Unsubscribes from emailer events and cleans up each open content window without destroying
     * it.
     */
    @Override
    public void cleanup() {
        super.cleanup();
        Events.removeEventListener(dob);
        for (EmailContentWindow subWindow : contentWindows.values()) {
            subWindow.cleanup();
        }
    }

    @Override
    public void destroy() {
        super.destroy();
        // A copy again, because destroying sub-windows can change contentWindows during the loop.
        for (EmailContentWindow subWindow : new HashSet<EmailContentWindow>(contentWindows.values())) {
            subWindow.destroy();
        }
    }

    /**
     * Keeps one window per record id: an existing window is refocused and brought to the front,
     * otherwise a new one is created, attached to this page and registered before its onClose
     * listener is added.
     */
    private void createContentWindow(final Integer id, BodyPart bp, String applicationType) throws IOException, MessagingException, Exception {
        Window w = contentWindows.get(id);
        if (w == null) {
            EmailContentWindow newWindow = new EmailContentWindow(bp, applicationType);
            newWindow.onCreate();
            newWindow.setPage(self.getPage());
            contentWindows.put(id, newWindow);
            newWindow.focus();
            newWindow.doOverlapped();

            newWindow.addEventListener("onClose", new EventListener() {

                public void onEvent(org.zkoss.zk.ui.event.Event event) throws Exception {
                    contentWindows.remove(id);
                }
            });
        } else {
            w.focus();
            w.doOverlapped();
        }
    }

    /**
     * Same as createContentWindow, but builds the window from the whole multipart for HTML mail.
     */
    private void createHtmlContentWindow(final Integer id, Multipart mp) throws MessagingException, IOException, Exception {
        Window w = contentWindows.get(id);
        if (w == null) {
            EmailContentWindow newWindow = new EmailContentWindow(mp);
            newWindow.onCreate();
            newWindow.setPage(self.getPage());
            contentWindows.put(id, newWindow);
            newWindow.focus();
            newWindow.doOverlapped();

            newWindow.addEventListener("onClose", new EventListener() {

                public void onEvent(org.zkoss.zk.ui.event.Event event) throws Exception {
                    contentWindows.remove(id);
                }
            });
        } else {
            w.focus();
            w.doOverlapped();
        }
    }
}
