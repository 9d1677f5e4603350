/*
 * Builds JavaMail messages sent through a configured SMTP server. getMailSession turns the
 * server's host, port, credentials, timeouts, auth and TLS settings into Session properties, with
 * an Authenticator that returns the same user and password. setupMailServer wraps that session in
 * a MimeMessage with the sender already set. buildMimeMessage then adds each recipient as a TO
 * address.
 */
package com.sl.surveyor.email;

import java.io.UnsupportedEncodingException;
import java.util.List;
import java.util.Properties;

import javax.mail.Authenticator;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

/**
 * Utilities for constructing a JavaMail MimeMessage.
 */
public class EmailUtils
{
    /**
     * Create a mail message using the specified SmtpService and recipients.
     */
    public static MimeMessage buildMimeMessage(SmtpServer smtpServer, List<String> recipients)
        throws MessagingException, UnsupportedEncodingException
    {
        // The session, charset and From address all come from setupMailServer; an empty recipient
        // list yields a message with no recipients.
        final MimeMessage message = setupMailServer(smtpServer);

        for (String r : recipients)
        {
            message.addRecipient(Message.RecipientType.TO, new InternetAddress(r, r));
        }

        return message;
    }

    /**
     * Create a mime message whose recipients still have to be set - using the given smtpServer.
     */
    public static MimeMessage setupMailServer(SmtpServer smtpServer)
        throws MessagingException, UnsupportedEncodingException
    {
        final Session session = getMailSession(smtpServer);
        // This changes the properties object the session holds after the session is built, so the
        // charset is seen by anything that reads this session's properties later.
        session.getProperties().setProperty("mail.mime.charset", "iso-8859-1");
        final MimeMessage message = new MimeMessage(session);
        // Giving a personal name lets InternetAddress throw UnsupportedEncodingException, which is
        // why the method declares it.
        message.setFrom(new InternetAddress(smtpServer.getFromAddress(), smtpServer.getFromDisplayName()));
        return message;
    }

    /**
     * Creates a JavaMail Session to use to send mail.
     */
    @SuppressWarnings({"UseOfPropertiesAsHashtable"})
    public static Session getMailSession(final SmtpServer smtpServer)
    {
        final Properties emailProps = new Properties();
        emailProps.put("mail.smtp.host", smtpServer.getSmtpHost());
        emailProps.setProperty("mail.transport.protocol", "smtp");
        emailProps.setProperty("mail.user", smtpServer.getUser());
        emailProps.setProperty("mail.password", smtpServer.getPassword());
        // setProperty only takes strings, so the numeric port is turned into text by
        // concatenation.
        emailProps.setProperty("mail.smtp.port", "" + smtpServer.getPort());

        // These go in through put as Integer objects rather than strings, which is why the method
        // suppresses the hashtable warning; 60000 ms gives 60 s each for connect, read and write.
        emailProps.put("mail.smtp.connectiontimeout", 60000);
        emailProps.put("mail.smtp.timeout", 60000);
        emailProps.put("mail.smtp.writetimeout", 60000);

        if (smtpServer.isRequiresAuthorization())
        {
            emailProps.put("mail.smtp.auth", "true");
        }

        if (smtpServer.useSecureConnection())
        {
            // STARTTLS is enabled and the allowed SSL protocols come straight from the server's
            // secure connection type.
            emailProps.put("mail.smtp.starttls.enable", "true");
            emailProps.put("mail.smtp.ssl.protocols", smtpServer.getSecureConnectionType());
        }

        // JavaMail asks this Authenticator for credentials when mail.smtp.auth is set, and it
        // always answers with the server's configured user and password.
        return Session.getInstance(emailProps, new Authenticator()
        {
            @Override
            public PasswordAuthentication getPasswordAuthentication()
            {
                return new PasswordAuthentication(smtpServer.getUser(), smtpServer.getPassword());
            }
        });
    }
}
