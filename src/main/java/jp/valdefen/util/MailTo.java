/*
 * Splits a mailto URL at the first "?": the text before it is the address list. Each "&"-separated
 * pair after it may add addresses, set the subject or set the body, and other names are ignored.
 * parse cuts the prefix without checking it, so it expects a URL that isMailTo accepted.
 */
package jp.valdefen.util;

import android.net.Uri;

/**
 * A parsed "mailto:" URL: the addresses before "?" (joined with any "to" parameter), and the
 * subject and body parameters, decoded ("+" stays "+").
 */
public class MailTo {
    private static final String PREFIX = "mailto:";

    private String to;
    private String subject;
    private String body;

    public static boolean isMailTo(String url) {
        return url != null && url.startsWith(PREFIX);
    }

    public static MailTo parse(String url) {
        MailTo mailTo = new MailTo();
        String rest = url.substring(PREFIX.length());
        int q = rest.indexOf('?');
        mailTo.to = Uri.decode(q == -1 ? rest : rest.substring(0, q));
        if (q != -1) {
            for (String pair : rest.substring(q + 1).split("&")) {
                int eq = pair.indexOf('=');
                // Names match without regard to case, so "Subject=" counts; a pair without "="
                // gets an empty value.
                String name = Uri.decode(eq == -1 ? pair : pair.substring(0, eq)).toLowerCase();
                String value = eq == -1 ? "" : Uri.decode(pair.substring(eq + 1));
                if (name.equals("to")) {
                    // Example: "mailto:a@x?to=b@y&to=c@z" gives "a@x,b@y,c@z"; with nothing before
                    // "?", the first "to" replaces the empty string and no leading comma appears.
                    mailTo.to = mailTo.to.length() == 0 ? value : mailTo.to + "," + value;
                } else if (name.equals("subject")) {
                    // A repeated subject, like a repeated body, keeps the last value.
                    mailTo.subject = value;
                } else if (name.equals("body")) {
                    mailTo.body = value;
                }
            }
        }
        return mailTo;
    }

    public String getTo() {
        return to;
    }

    public String getSubject() {
        return subject;
    }

    public String getBody() {
        return body;
    }
}
