/*
 * Carries the outcome of a payment call in two stages: whether the request was sent (the send
 * fields) and whether it was processed (the process fields). It also holds an overall success
 * flag, a trade state, response text and key/value arguments. Each constructor fills a different
 * subset of these. None of the constructors set the success or processSuccess flags except the one
 * that takes booleans. The setters let callers adjust any field after construction.
 */
package com.briroria.quicker.payment.wechat;

import com.briroria.quicker.base.KeyValuePair;

import java.util.List;

public class PeymentResult {
    /**
     * Only the boolean constructor or setSuccess can make this true; every other constructor
     * leaves it false.
     */
    private boolean success;
    private String message;
    private boolean sendSuccess;
    private String sendResCode;
    private String sendResMessage;
    private boolean processSuccess;
    private String processResCode;
    private String processErrorCode;
    private String processErrorMessage;
    /**
     * This holds the raw state text; TradeState.parse maps it to a constant, or to null when it
     * matches none.
     */
    private String tradeState;
    private String resContent;
    /**
     * The list is stored as passed in, so later changes to the caller's list show through this
     * object.
     */
    private List<KeyValuePair<String, String>> resArgs;

    /**
     * Every flag stays false and every code stays null, so the result reads as neither sent nor
     * processed.
     */
    public PeymentResult(String message) {
        this.message = message;
    }

    public PeymentResult(String message, String resContent) {
        this.message = message;
        this.resContent = resContent;
    }

    /**
     * Send codes are recorded, but sendSuccess stays false; only the two detailed constructors,
     * the boolean constructor or the setter change it.
     */
    public PeymentResult(String sendResCode, String sendResMessage, String resContent) {
        this.sendResCode = sendResCode;
        this.sendResMessage = sendResMessage;
        this.resContent = resContent;
    }

    /**
     * The send stage is marked as succeeded, while processSuccess and success stay false until
     * set. The message field is left null.
     */
    public PeymentResult(String sendResCode, String sendResMessage, String processResCode,
                         String processErrorCode, String processErrorMessage,
                         String resContent, List<KeyValuePair<String, String>> resArgs) {
        this.sendSuccess = true;
        this.sendResCode = sendResCode;
        this.sendResMessage = sendResMessage;
        this.processResCode = processResCode;
        this.processErrorCode = processErrorCode;
        this.processErrorMessage = processErrorMessage;
        this.resContent = resContent;
        this.resArgs = resArgs;
    }

    /**
     * This matches the constructor above but also records the trade state text.
     */
    public PeymentResult(String sendResCode, String sendResMessage, String processResCode,
                         String processErrorCode, String processErrorMessage, String tradeState,
                         String resContent, List<KeyValuePair<String, String>> resArgs) {
        this.sendSuccess = true;
        this.sendResCode = sendResCode;
        this.sendResMessage = sendResMessage;
        this.processResCode = processResCode;
        this.processErrorCode = processErrorCode;
        this.processErrorMessage = processErrorMessage;
        this.tradeState = tradeState;
        this.resContent = resContent;
        this.resArgs = resArgs;
    }

    /**
     * This is the only constructor that sets success and processSuccess. It leaves message,
     * sendResMessage, the process error fields and the trade state null.
     */
    public PeymentResult(boolean success,
                         boolean sendSuccess, String sendResCode,
                         boolean processSuccess, String processResCode,
                         String resContent, List<KeyValuePair<String, String>> resArgs) {
        this.success = success;
        this.sendSuccess = sendSuccess;
        this.sendResCode = sendResCode;
        this.processSuccess = processSuccess;
        this.processResCode = processResCode;
        this.resContent = resContent;
        this.resArgs = resArgs;
    }

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public boolean isSendSuccess() {
        return sendSuccess;
    }

    public void setSendSuccess(boolean sendSuccess) {
        this.sendSuccess = sendSuccess;
    }

    public String getSendResCode() {
        return sendResCode;
    }

    public void setSendResCode(String sendResCode) {
        this.sendResCode = sendResCode;
    }

    public String getSendResMessage() {
        return sendResMessage;
    }

    public void setSendResMessage(String sendResMessage) {
        this.sendResMessage = sendResMessage;
    }

    public boolean isProcessSuccess() {
        return processSuccess;
    }

    public void setProcessSuccess(boolean processSuccess) {
        this.processSuccess = processSuccess;
    }

    public String getProcessResCode() {
        return processResCode;
    }

    public void setProcessResCode(String processResCode) {
        this.processResCode = processResCode;
    }

    public String getProcessErrorCode() {
        return processErrorCode;
    }

    public void setProcessErrorCode(String processErrorCode) {
        this.processErrorCode = processErrorCode;
    }

    public String getProcessErrorMessage() {
        return processErrorMessage;
    }

    public void setProcessErrorMessage(String processErrorMessage) {
        this.processErrorMessage = processErrorMessage;
    }

    public String getTradeState() {
        return tradeState;
    }

    public void setTradeState(String tradeState) {
        this.tradeState = tradeState;
    }

    public String getResContent() {
        return resContent;
    }

    public void setResContent(String resContent) {
        this.resContent = resContent;
    }

    public List<KeyValuePair<String, String>> getResArgs() {
        return resArgs;
    }

    public void setResArgs(List<KeyValuePair<String, String>> resArgs) {
        this.resArgs = resArgs;
    }
}
