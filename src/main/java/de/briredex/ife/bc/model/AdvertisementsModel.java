/*
 * Describes one video advertisement with its type, insertion position, url and skip flag, and
 * provides a comparator that orders a list of ads for playback: pre-rolls first, then mid-rolls by
 * position, then post-rolls.
 */
package de.briredex.ife.bc.model;

import de.briredex.ife.bc.logger.L;

import java.util.Comparator;

public class AdvertisementsModel {

    private static final String TAG = "AdvertisementsModel";

    /**
     * Only used to order MIDROLL ads against each other in the comparator.
     */
    public long insertPosition;
    public String videoItemUrl;
    public AdvertisementType type;
    public String title;
    public boolean skippable = false;
    public boolean hasJustBeenPlaying = false;

    /**
     * Ranks types as PREROLL < MIDROLL < POSTROLL, and two mid-rolls compare by insertPosition, so
     * mid-rolls at 30 and 10 sort as 10, 30. Two pre-rolls or two post-rolls compare equal, and
     * any pair with a null type falls through to 0.
     */
    public static Comparator<AdvertisementsModel> COMPARE_BY_TYPE_AND_INSERTIONPOINT = new Comparator<AdvertisementsModel>() {

        @Override
        public int compare(AdvertisementsModel lhs, AdvertisementsModel rhs) {
            if ((lhs.type == AdvertisementType.PREROLL && rhs.type == AdvertisementType.PREROLL)
                    || (lhs.type == AdvertisementType.POSTROLL && rhs.type == AdvertisementType.POSTROLL)) {
                return 0;
            }
            if ((lhs.type == AdvertisementType.PREROLL && rhs.type == AdvertisementType.MIDROLL)
                    || (lhs.type == AdvertisementType.MIDROLL && rhs.type == AdvertisementType.POSTROLL)
                    || (lhs.type == AdvertisementType.PREROLL && rhs.type == AdvertisementType.POSTROLL)) {
                return -1;
            }
            if ((lhs.type == AdvertisementType.MIDROLL && rhs.type == AdvertisementType.PREROLL)
                    || (lhs.type == AdvertisementType.POSTROLL && rhs.type == AdvertisementType.MIDROLL)
                    || (lhs.type == AdvertisementType.POSTROLL && rhs.type == AdvertisementType.PREROLL)) {
                return 1;
            }
            if (lhs.type == AdvertisementType.MIDROLL && rhs.type == AdvertisementType.MIDROLL) {
                if (lhs.insertPosition == rhs.insertPosition) {
                    return 0;
                } else if (lhs.insertPosition < rhs.insertPosition) {
                    return -1;
                } else if (lhs.insertPosition > rhs.insertPosition) {
                    return 1;
                }
            }
            return 0;
        }
    };

    /**
     * Writes each field to the debug log and returns Object's default string, not text built from
     * the fields.
     */
    @Override
    public String toString() {
        L.d(TAG, "AdvertisementsModel.title: " + title);
        L.d(TAG, "AdvertisementsModel.videoItemUrl: " + videoItemUrl);
        // A null type logs an empty string instead of throwing.
        L.d(TAG, "AdvertisementsModel.type: " + (type != null ? type.getType() : ""));
        L.d(TAG, "AdvertisementsModel.insertPosition: " + insertPosition);
        L.d(TAG, "AdvertisementsModel.skippable: " + skippable);
        return super.toString();
    }

    public enum AdvertisementType {
        PREROLL("PreRoll"),
        MIDROLL("MidRoll"),
        POSTROLL("PostRoll");

        String type;

        AdvertisementType(String type) {
            this.type = type;
        }

        public String getType() {
            return type;
        }

        /**
         * Matches the names PreRoll, MidRoll and PostRoll exactly and case-sensitively. Any other
         * input, including null, yields null, so callers must handle a missing type.
         */
        public static AdvertisementType getTypeByString(String type) {
            if (AdvertisementType.PREROLL.getType().equals(type)) {
                return AdvertisementType.PREROLL;
            } else if (AdvertisementType.POSTROLL.getType().equals(type)) {
                return AdvertisementType.POSTROLL;
            } else if (AdvertisementType.MIDROLL.getType().equals(type)) {
                return AdvertisementType.MIDROLL;
            } else {
                return null;
            }
        }
    }
}
