/*
 * Declares the analytics hooks the reader calls for app lifecycle, catalogs, sections, articles,
 * ads, RSS items, enrichments, logins, zoom and sharing. Every hook has an empty body, so a
 * concrete tracker overrides only the events it reports, and any other call does nothing. The
 * nested enums turn event arguments into fixed label strings through getLabel, and a label can
 * differ from its constant name.
 */
package com.velrotor.reader.utilities;

import com.velrotor.reader.model.content.Ad;
import com.velrotor.reader.model.content.Article;
import com.velrotor.reader.model.content.Catalog;
import com.velrotor.reader.model.content.Enrichment;
import com.velrotor.reader.model.content.FullRSS;
import com.velrotor.reader.model.content.Provisional;
import com.velrotor.reader.model.content.Section;

/**
 * Abstract although it declares no abstract method, so it is used only through a subclass, and a
 * subclass that overrides nothing records no events.
 */
public abstract class AbstractTracker {

  public void trackAppStart() {}

  public void trackAppStarted(boolean oldVersionWasReplaced, StartingMethods startingMethod, boolean _deviceOnlineChecked) {}

  public void trackAppStop() {}

  public void trackDuration(long duration) {}

  public void trackConnectionState(boolean online, boolean wifiConnected) {}

  public void trackCatalogView(Catalog catalog) {}

  public void trackCatalogAction(Catalog catalog, String label, Action action, int purchaseLimit) {}

  public void trackCatalogDuration(Catalog catalog, long duration) {}

  public void trackSectionView(Catalog catalog, Section section, int pageNumber) {}

  public void trackSectionDuration(Catalog catalog, Section section, int pageNumber, long duration) {}

  public void trackArticleView(Catalog catalog, Article article) {}

  public void trackArticleDuration(Catalog catalog, Article article, long duration) {}

  public void trackAdView(Catalog catalog, Ad ad, Article article, int pageNumber) {}

  public void trackAdDuration(Catalog catalog, Ad ad, Article article, long duration) {}

  public void trackAdInteraction(Catalog catalog, Ad ad, Article article, long url) {}

  public void trackRssView(FullRSS article) {}

  public void trackRssDuration(FullRSS article, Long duration) {}

  public void trackEnrichmentView(Catalog catalog, Enrichment enrichment) {}

  public void trackEnrichmentClose(Catalog catalog, Enrichment enrichment) {}

  public void trackArticleEvent(Catalog catalog, Article article, Type source, String label) {}

  public void trackArticleAction(Catalog catalog, Article article, Type type, String label) {}

  /**
   * Takes the zoom state as separate values: the centre image id before and after the gesture, the
   * previous, current and next page indexes, the article, enrichment and ad ids, and the gesture
   * kind from ZoomMethod.
   */
  public void trackZoom(Catalog catalog, boolean onArticle, int currentCenterImage_id, int articleId, int enrichmentId, int previousPageIndex, int nextPageIndex, int adId,
      int currentPageIndex, int nextCurrentCenterImageId, ZoomMethod zoomMethod) {}

  public void trackSectionOpen(Catalog catalog, Section section) {}

  public void trackSectionTime(Catalog catalog, Section section, long duration) {}

  public void trackLogin(Provisional provisional, LoginMethod loginMethod, boolean result) {}

  public void trackProvisionalLogin(Provisional provisional, String label, boolean result) {}

  public void trackScreen(String screenName) {}

  public void trackFlag(boolean flag) {}

  public void trackCatalogFlag(Catalog catalog, boolean flag) {}

  public void trackCatalogState(Catalog catalog, String catalogState, boolean catalogPurchased) {}

  public void trackArticleViewDuration(Catalog catalog, Article article, long duration) {};

  public void trackCatalogSession(Catalog catalog, long catalogVisitStart, boolean catalogTesting, long elapsedTimeInUnknownApp) {}

  public void trackSharing(Catalog catalog, Article article, FullRSS rss, Type sourceType, SharingTarget target) {}

  /**
   * Gives subclasses the id to attach to events; it is looked up through User.getUserId() on every
   * call rather than cached in the tracker.
   */
  protected String getUserIdentifier() { return User.getUserId(); };

  public enum LoginMethod {
    Subscription("Subscription"),
    Voucher("Voucher"),
    SPID("SPID"),
    OAuth("OAuth");
    /**
     * The label sent with events; for every login method it equals the constant name.
     */
    final String label;
    LoginMethod(String label) {
      this.label = label;
    }
    public String getLabel() {
      return label;
    }
  }

  public enum ZoomMethod {
    Pinch("Pinch"),
    Pan("Pan"),
    Doubletap("Doubletap");
    final String label;
    ZoomMethod(String label) {
      this.label = label;
    }
    public String getLabel() {
      return label;
    }
  }

  /**
   * Every target's label equals its constant name.
   */
  public enum SharingTarget {
    GooglePlus("GooglePlus"),
    Facebook("Facebook"),
    SMS("SMS"),
    LinkedIn("LinkedIn"),
    Twitter("Twitter"),
    Mail("Mail"),
    Print("Print"),
    Unknown("Unknown");

    final String label;
    SharingTarget(String label) {
      this.label = label;
    }

    public String getLabel() {
      return label;
    }
  }


  public enum Action {
    Click("Click"),
    Impression("Impression"),
    Normal("Normal"),
    Limited("Limited"),
    Current("Current"),
    Archive("Archive"),
    Local("Local"),
    Cloud("Cloud"),
    Viewed("Viewed"),
    /**
     * The label adds " android" to the name, so reports carry "Unknown android" rather than
     * "Unknown"; code that matches on the label must use the full string.
     */
    Unknown("Unknown android");
    final String label;
    Action(String label) {
      this.label = label;
    }

    public String getLabel() {
      return label;
    }
  }

  public enum StartingMethods {
    User("User"),
    Push("Push"),
    /**
     * The label contains a space, "Deep Linking", so it differs from the constant name.
     */
    DeepLinking("Deep Linking");

    final String label;
    StartingMethods(String label) {
      this.label = label;
    }

    public String getLabel() {
      return label;
    }
  }

  public enum Type {
    Ad("Ad"),
    Interstitial("Interstitial"),
    Splash("Splash"),
    /**
     * The label is "Hotspot - External", so this is the only Type where getLabel and name() give
     * different strings.
     */
    HotspotExternal("Hotspot - External"),
    RSS("RSS"),
    Article("Article");
    final String label;
    Type(String label) {
      this.label = label;
    }

    public String getLabel() {
      return label;
    }
  }

}
