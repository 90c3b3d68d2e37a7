/*
 * Holds the connection details of one session: address, port, security token, slot, resolution,
 * nickname, temporary key and client profile text. isValidSession accepts a session only with a
 * non-null address, a positive port and a token longer than ten characters, and logs the first
 * check that fails. The profile checks look for fixed substrings in the profile text. SessionInfo
 * keeps a list of these, and both classes are Serializable.
 */
package jp.ralrerio.pairing;

import java.io.Serializable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.ralrerio.util.Log;

public class Session implements Serializable {
    /**
     * Fixed so that serialized instances stay readable after compatible class changes; changing it
     * makes deserializing older data fail with InvalidClassException.
     */
    private static final long serialVersionUID = -8965751797514101350L;
    private String ip;
    private int port;
    private String securityToken;
    private int slotId;
    private int resolution;
    private String nickName;
    private String tempKey;
    private String ClientProfile;

    public Session(String ip, int port, String securityToken, int slotId, int resolution, String nickName,
                   String tempKey, String clientProfile) {
        super();
        this.ip = ip;
        this.port = port;
        this.securityToken = securityToken;
        this.slotId = slotId;
        this.resolution = resolution;
        this.nickName = nickName;
        this.tempKey = tempKey;
        this.ClientProfile = clientProfile;
    }

    public String getIp() {
        return ip;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public String getSecurityToken() {
        return securityToken;
    }

    public void setSecurityToken(String securityToken) {
        this.securityToken = securityToken;
    }

    public int getSlotId() {
        return slotId;
    }

    public void setSlotId(int slotId) {
        this.slotId = slotId;
    }

    public int getResolution() {
        return resolution;
    }

    public void setResolution(int resolution) {
        this.resolution = resolution;
    }

    public String getNickName() {
        return nickName;
    }

    public void setNickName(String nickName) {
        this.nickName = nickName;
    }

    public String getTempKey() {
        return tempKey;
    }

    public void setTempKey(String tempKey) {
        this.tempKey = tempKey;
    }

    public String getClientProfile() {
        return ClientProfile;
    }

    public void setClientProfile(String clientProfile) {
        this.ClientProfile = clientProfile;
    }

    /**
     * Checks run in order and stop at the first failure, logging the slot for identification.
     * Example: a token of exactly 10 characters fails and one of 11 passes. Only null is rejected
     * for the address, so an empty address passes.
     */
    public boolean isValidSession() {

        if (ip == null) {
            Log.d("invalid session!! ip:" + ip + " slotId:" + slotId);
            return false;
        }

        if (port <= 0) {
            Log.d("invalid session!! port:" + port + " slotId:" + slotId);
            return false;
        }

        // The null test comes first so that length() is never called on null.
        if ((securityToken == null) || (securityToken.length() <= 10)) {
            Log.d("invalid session!! securityToken length:"
                    + (securityToken == null ? "null" : String.valueOf(securityToken.length())) + " slotId:" + slotId);
            return false;
        }

        return true;
    }

    /**
     * True when any one of the three profile substrings appears.
     */
    public boolean isCheckProfile() {
        return isProfileDongle() || isProfileGameTv() || isProfilePcClient();
    }

    public boolean isProfileDongle() {
        // find() matches anywhere and is case-sensitive: "my-gcdongle-2" matches, "GCDongle" does
        // not. The pattern is compiled again on every call.
        Pattern p = Pattern.compile("gcdongle");
        // Tested before building the matcher so the matcher is never given null.
        if (ClientProfile == null) {
            return false;
        }
        Matcher m = p.matcher(ClientProfile);
        return m.find();
    }

    public boolean isProfileGameTv() {
        Pattern p = Pattern.compile("gametv");
        if (ClientProfile == null) {
            return false;
        }
        Matcher m = p.matcher(ClientProfile);
        return m.find();
    }

    public boolean isProfilePcClient() {
        Pattern p = Pattern.compile("pc_client");
        if (ClientProfile == null) {
            return false;
        }
        Matcher m = p.matcher(ClientProfile);
        return m.find();
    }
}
