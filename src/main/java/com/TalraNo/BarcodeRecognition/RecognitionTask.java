package com.TalraNo.BarcodeRecognition;

import com.TalraNo.Database.HelperFactory;
import com.TalraNo.EventManager.EventManager;
import com.TalraNo.EventManager.EventType;
import com.TalraNo.Model.Card;
import com.j256.ormlite.stmt.UpdateBuilder;

import java.io.File;
import java.sql.SQLException;

/**
 * Decodes one image for one card on a worker thread. It ends by firing RECOGNITION_TASK_FINISHED
 * so the manager can start the next task.
 */
public class RecognitionTask implements Runnable {
    private static final String TAG = "RecognitionTask(!@#)";
    private File file;
    private Card card;
    private boolean front;
    private boolean canceled;

    public RecognitionTask(File file, Card card, boolean front) {
        this.file = file;
        this.card = card;
        this.front = front;
    }

    public File getFile() {
        return file;
    }

    public void setFile(File file) {
        this.file = file;
    }

    public Card getCard() {
        return card;
    }

    public void setCard(Card card) {
        this.card = card;
    }

    public void cancel() {
        canceled = true;
    }

    @Override
    public void run() {
        try {
        BarcodeRecognizer.RecognitionResult result = BarcodeRecognizer.recognizeBarCode(file);
        if (result != null) {
            card.setCardNumber(result.barcode);
            card.setBarCodeType(result.barcodeFormat);
            // front decides which side is recorded as recognized.
            card.setRecognitionState(front ? Card.RecognitionState.FRONT_RECOGNIZED
                    : Card.RecognitionState.BACK_RECOGNIZED);
            // A cancelled task still updates the in-memory card. Only the database write is
            // skipped. Only the two recognized columns are written: the in-memory card was loaded
            // before the photo's image names (and the tmpCardId) were stored in its row.
            if (!canceled) {
                try {
                    UpdateBuilder<Card, Integer> update = HelperFactory.getHelper().getCardDao().updateBuilder();
                    update.updateColumnValue("cardNumber", result.barcode);
                    update.updateColumnValue("barCodeType", result.barcodeFormat);
                    update.where().idEq(card.getId());
                    update.update();
                } catch (SQLException e) {
                    throw new RuntimeException("SQLException: " + e.getMessage());
                }
            }
        }
        } finally {
        // Fired whether or not a barcode was found, and also when an exception is thrown above.
        EventManager.getInstance().obtain(EventType.RECOGNITION_TASK_FINISHED).fire();
        }
    }
}
