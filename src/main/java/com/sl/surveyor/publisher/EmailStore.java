package com.sl.surveyor.publisher;

import java.util.Collection;
import java.util.List;

import org.apache.ibatis.exceptions.PersistenceException;
import org.apache.ibatis.session.SqlSession;
import org.apache.ibatis.session.SqlSessionFactory;
import org.apache.log4j.Logger;

/**
 * Reads and writes EmailRecord rows through EmailMapper. Each method opens its own SqlSession and
 * closes it in a finally block. Writes use autocommit sessions, so each insert or delete stands
 * alone. add enforces the id rules and column limits before inserting, and importEmail relies on
 * add to copy records in.
 */
public class EmailStore {

    private static final Logger logger = Logger.getLogger(EmailStore.class);
    public static final String VERSION = "version";
    public static final String ID = "id";

    private SqlSessionFactory ssFactory;

    public EmailStore(SqlSessionFactory ssFactory) {
        this.ssFactory = ssFactory;
    }

    /**
     * Returns whatever the mapper gives back, which may be empty. getEmailDocument turns an empty
     * result into null.
     */
    public Collection<EmailRecord> getAllRecords() {
        List<EmailRecord> emails = null;
        SqlSession session = ssFactory.openSession();
        try {
            EmailMapper emailMapper = session.getMapper(EmailMapper.class);
            emails = emailMapper.selectEmails();
        } finally {
            session.close();
        }
        return emails;
    }

    public EmailRecord getEmail(int id) {
        EmailRecord ret = null;
        SqlSession session = ssFactory.openSession();
        try {
            EmailMapper emailMapper = session.getMapper(EmailMapper.class);
            ret = emailMapper.selectEmail(id);
        } finally {
            session.close();
        }
        return ret;
    }

    public int getRecordCount() {

        int count = 0;
        SqlSession session = ssFactory.openSession();
        try {
            EmailMapper emailMapper = session.getMapper(EmailMapper.class);
            count = emailMapper.getRecordCount();
        } finally {
            session.close();
        }
        return count;
    }

    public int remove(EmailRecord r) {

        // A null record is treated as nothing to delete and returns a count of 0.
        if (r == null)
            return 0;

        // Deletion is by id only, so a record that was never stored cannot be removed.
        if (r.getId() == null)
            throw new ScheduleException("Cannot delete a email without id.");

        // Autocommit is needed because no explicit commit follows the delete.
        SqlSession session = ssFactory.openSession(true);
        int updateCount = 0;
        try {
            EmailMapper emailMapper = session.getMapper(EmailMapper.class);
            updateCount = emailMapper.deleteEmail(r.getId());
        } finally {
            session.close();
        }
        return updateCount;
    }

    public int add(EmailRecord r) {
        // A record with an id already exists in the table, so only new records are accepted.
        if (r.getId() != null)
            throw new ScheduleException("Cannot add email record with existing id:" + r.getId());
        // Subjects longer than 512 characters are cut to exactly 512.
        if (r.getSubject().length() > 512) {
            r.setSubject(r.getSubject().substring(0, 512));
            logger.warn("Subject is too long. It is truncated to 512 characters.");
        }
        // Recipients are cut to 1024 characters and then back to the last ';' in that part, so no
        // partial address is kept. If the last ';' is at index 1000, the stored string is 1000
        // characters long. Without a ';' the hard cut stays.
        if (r.getRecipients().length() > 1024) {
            String temp = r.getRecipients().substring(0, 1024);
            if (temp.lastIndexOf(";") > -1){
                temp = temp.substring(0, temp.lastIndexOf(";"));
            }
            r.setRecipients(temp);
            logger.error("Receipient string is too long. It is truncated to 1024 characters.");
        }
        SqlSession session = ssFactory.openSession(true);
        int updateCount = 0;
        try {
            EmailMapper emailMapper = session.getMapper(EmailMapper.class);
            updateCount = emailMapper.insertEmail(r);
        } catch (PersistenceException e){
            throw new ScheduleException(e.getMessage());
        }
        finally {
            session.close();
        }
        return updateCount;
    }

    /**
     * Returns null instead of an empty collection when there are no records.
     */
    public Collection<EmailRecord> getEmailDocument() {
        Collection<EmailRecord> allEmails = getAllRecords();
        if (allEmails != null && !allEmails.isEmpty())
            return allEmails;

        return null;
    }

    /**
     * Copies each record without its id, MimeMessage or size, so add accepts it as new. Each copy
     * is inserted one by one, and an error stops the loop after earlier rows are already
     * committed.
     */
    public void importEmail(Collection<EmailRecord> emailRecords) {
        for (EmailRecord e : emailRecords) {
            EmailRecord er = new EmailRecord();
            er.setCategoryName(e.getCategoryName());
            er.setErrorMessage(e.getErrorMessage());
            er.setFileName(e.getFileName());
            er.setFirstFailedAt(e.getFirstFailedAt());
            er.setRecipients(e.getRecipients());
            er.setStatus(e.getStatus());
            er.setSubject(e.getSubject());
            er.setViewName(e.getViewName());
            add(er);
        }
    }
}
