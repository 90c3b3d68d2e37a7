/*
 * Extends DongleResponse, which takes the result flag and cause, with a list of Session objects
 * and a way to pick one by temporary key. isSuccessed treats a response as usable only when it
 * exists, reports a result and holds at least one session.
 */
package jp.ralrerio.pairing;

import java.io.Serializable;
import java.util.List;

public class SessionInfo extends DongleResponse implements Serializable {

    private static final long serialVersionUID = -1206178599972980260L;
    private List<Session> sessions;

    public SessionInfo(boolean isResult, String cause, List<Session> sessions) {
        super(isResult, cause);
        this.sessions = sessions;
    }

    public List<Session> getSessions() {
        return sessions;
    }

    public void setSessions(List<Session> sessions) {
        this.sessions = sessions;
    }

    /**
     * True only for a non-null list with exactly one element.
     */
    private boolean isOnlyOneSession() {
        if ((sessions != null) && (sessions.size() == 1)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Returns the first non-null session whose temporary key equals the argument; null for a null
     * key, a null or empty list, or no match.
     */
    private Session findSessionByTempKey(String tempKey) {

        Session foundSession = null;

        if (tempKey == null) {
            return foundSession;
        }

        if ((sessions == null) || sessions.isEmpty()) {
            return foundSession;
        }

        for (Session session : sessions) {
            if ((session != null) && tempKey.equals(session.getTempKey())) {
                foundSession = session;
                break;
            }
        }
        return foundSession;
    }

    public Session decideSession(String tempKey) {

        Session foundSession = null;

        // The list must not be null here, since isEmpty is called on it directly; a true result
        // from isSuccessed guarantees this.
        if (!sessions.isEmpty()) {
            foundSession = findSessionByTempKey(tempKey);
        }

        return foundSession;
    }

    public static boolean isSuccessed(SessionInfo sessionInfo) {

        boolean isSuccessed = false;

        if ((sessionInfo != null) && sessionInfo.isResult() && (sessionInfo.getSessions() != null)
                && (sessionInfo.getSessions().size() > 0)) {
            isSuccessed = true;
        }

        return isSuccessed;
    }
}
