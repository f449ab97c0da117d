/*
 * Sends a message and details about an application logic error to the server. The action is
 * persistent, and its message and details are ORMLite fields in its own table. collectData sends
 * them with the authorization fields.
 */
package com.TalraNo.NetClient.Actions;

import com.TalraNo.NetClient.Actions.DataProviders.AuthorizedDataProvider;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Random;

@DatabaseTable(tableName = ReportLogicError.TABLE_NAME)
public class ReportLogicError extends CommandApiAction {

    public final static String TABLE_NAME = "ApiAction_ReportLogicError";

    private static final String MESSAGE_FIELD_NAME = "message";
    private static final String DETAILS_FIELD_NAME = "details";

    /**
     * One time-seeded generator shared by every instance, used to give each new report its
     * objectId.
     */
    private final static Random random = new Random(System.currentTimeMillis());

    @DatabaseField
    private String message;

    @DatabaseField
    private String details;

    public ReportLogicError(){
        // A random objectId is drawn per instance, so two reports with the same text still get
        // separate ids; nothing here checks for collisions.
        objectId = random.nextInt();
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getDetails() {
        return details;
    }

    public void setDetails(String details) {
        this.details = details;
    }

    @Override
    protected boolean isPersistent() {
        // The action is persistent, which is why it maps to a table and why message and details
        // are stored fields.
        return true;
    }

    @Override
    protected String getPath() {
        return "/report/logicError";
    }

    @Override
    public void collectData() {
        execParams.putAll(AuthorizedDataProvider.getInstance().getData());
        execParams.add(MESSAGE_FIELD_NAME, message);
        execParams.add(DETAILS_FIELD_NAME, details);

        super.collectData();
    }
}
