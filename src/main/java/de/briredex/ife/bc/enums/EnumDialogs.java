/*
 * Maps each dialog constant to a dialog fragment class and a string tag, which the private
 * constructor stores and clss() and tag() return. The enum only holds these pairs: nothing here
 * creates a dialog, checks the class type or searches by tag. All 29 pairs are fixed when the enum
 * class initializes.
 */
package de.briredex.ife.bc.enums;

import de.briredex.ife.bc.fragment.dialog.AreYouSureDialog;
import de.briredex.ife.bc.fragment.dialog.AvodDialog;
import de.briredex.ife.bc.fragment.dialog.ChatCloseDialog;
import de.briredex.ife.bc.fragment.dialog.ChatDataNotFilledDialog;
import de.briredex.ife.bc.fragment.dialog.ChatDialog;
import de.briredex.ife.bc.fragment.dialog.ChatJoinAcceptedDialog;
import de.briredex.ife.bc.fragment.dialog.ChatJoinDeniedDialog;
import de.briredex.ife.bc.fragment.dialog.ChatKickDialog;
import de.briredex.ife.bc.fragment.dialog.ChatKickedDialog;
import de.briredex.ife.bc.fragment.dialog.ChatLeaveDialog;
import de.briredex.ife.bc.fragment.dialog.ChatRequestSentDialog;
import de.briredex.ife.bc.fragment.dialog.ChatUserNotAvailableDialog;
import de.briredex.ife.bc.fragment.dialog.ConfirmCancelDialog;
import de.briredex.ife.bc.fragment.dialog.ExitPlayerDialog;
import de.briredex.ife.bc.fragment.dialog.LicenseErrorDialog;
import de.briredex.ife.bc.fragment.dialog.MyChatRoomNoAvailableDialog;
import de.briredex.ife.bc.fragment.dialog.NoisyMessageDialog;
import de.briredex.ife.bc.fragment.dialog.ParentalControlSetDialog;
import de.briredex.ife.bc.fragment.dialog.ParentalInvalidPinDialog;
import de.briredex.ife.bc.fragment.dialog.ParentalWrongPinDialog;
import de.briredex.ife.bc.fragment.dialog.PaymentTimeoutDialogFragment;
import de.briredex.ife.bc.fragment.dialog.ShopDialog;
import de.briredex.ife.bc.fragment.dialog.ShopLimitReachedDialog;
import de.briredex.ife.bc.fragment.dialog.ShopTextMessageDialogFragment;
import de.briredex.ife.bc.fragment.dialog.ShopTryAgainDialog;
import de.briredex.ife.bc.fragment.dialog.SurveyCancelDialog;
import de.briredex.ife.bc.fragment.dialog.SurveyErrorDialog;
import de.briredex.ife.bc.fragment.dialog.UnexpectedDialog;
import de.briredex.ife.bc.fragment.dialog.VideoNotBoughtDialog;

/**
 * Enum representing all dialogs.
 * 
 */
public enum EnumDialogs {

  AVOD(AvodDialog.class, "AvodDialog"),
  SHOP(ShopDialog.class, "ShopDialog"),
  CHAT(ChatDialog.class, "ChatDialog"),
  UNEXPECTED(UnexpectedDialog.class, "UnexpectedDialog"),
  SURVEY_ERROR(SurveyErrorDialog.class, "SurveyErrorDialog"),
  PARENTAL_WRONG_PIN(ParentalWrongPinDialog.class, "ParentalWrongPinDialog"),
  PARENTAL_INVALID_PIN(ParentalInvalidPinDialog.class, "ParentalInvalidPinDialog"),
  PARENTAL_CONTROL_SET(ParentalControlSetDialog.class, "ParentalControlSetDialog"),
  EXIT_PLAYER(ExitPlayerDialog.class, "ExitPlayerDialog"),
  ARE_YOU_SURE(AreYouSureDialog.class, "AreYouSureDialog"),
  SHOP_LIMIT_REACHED(ShopLimitReachedDialog.class, "ShopLimitReachedDialog"),
  PAYMENT_TIMEOUT(PaymentTimeoutDialogFragment.class, "PaymentTimeoutDialogFragment"),
  SHOP_TEXT_MESSAGE(ShopTextMessageDialogFragment.class, "ShopTextMessageDialog"),
  SHOP_TRY_AGAIN(ShopTryAgainDialog.class, "ShopTryAgainDialog"),
  CHAT_DATA_NOT_FILLED(ChatDataNotFilledDialog.class, "ChatDataNotFilledDialog"),
  VIDEO_NOT_BOUGHT(VideoNotBoughtDialog.class, "VideoNotBoughtDialog"),
  CONFIRM_CANCEL(ConfirmCancelDialog.class, "ConfirmCancelDialog"),
  /**
   * Each tag is written out by hand and need not equal the class's simple name. Here
   * SurveyCancelDialog is paired with "ExitSurveyDialog", and SHOP_TEXT_MESSAGE drops the
   * "Fragment" suffix that PAYMENT_TIMEOUT keeps, so tags cannot be derived from classes.
   */
  SURVEY_CANCEL(SurveyCancelDialog.class, "ExitSurveyDialog"),
  MYCHAT_ROOM_NOT_AVAILABLE(MyChatRoomNoAvailableDialog.class,"MyChatRoomNoAvailableDialog"),
  CHAT_CLOSE(ChatCloseDialog.class, "ChatCloseDialog"),
  CHAT_LEAVE(ChatLeaveDialog.class, "ChatLeaveDialog"),
  CHAT_KICKED(ChatKickedDialog.class, "ChatKickedDialog"),
  CHAT_KICK(ChatKickDialog.class, "ChatKickDialog"),
  CHAT_JOIN_DENIED(ChatJoinDeniedDialog.class, "ChatJoinDeniedDialog"),
  CHAT_REQUEST_SENT(ChatRequestSentDialog.class, "ChatRequestSentDialog"),
  CHAT_USER_NOT_AVAILABLE(ChatUserNotAvailableDialog.class, "ChatUserNotAvailableDialog"),
  CHAT_JOIN_ACCEPTED(ChatJoinAcceptedDialog.class, "ChatJoinAcceptedDialog"),
  LICENSE_ERROR(LicenseErrorDialog.class, "LicenseErrorDialog"),
  NOISY_TEXT_MESSAGE(NoisyMessageDialog.class, "NoisyMessageDialog");

  /**
   * Declared as Class<?>, so any class compiles here; the dialog types come only from the
   * constants above.
   */
  private Class<?> clss;
  /**
   * Per-constant tag string, returned unchanged by tag().
   */
  private String tag;

  public String tag() {
    return tag;
  }

  public Class<?> clss() {
    return clss;
  }

  /**
   * Enum constructors run once per constant during class initialization, so both fields never
   * change afterwards.
   */
  private EnumDialogs(Class<?> clss, String tag) {
    this.clss = clss;
    this.tag = tag;
  }

}
