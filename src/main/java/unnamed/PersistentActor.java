package unnamed;

public class PersistentActor extends AppScreen {
   public boolean withLinkBar;

   public void buildLayout() {
      // For screen type 18 with more-games mode 0, item 5 is hidden and item 6 moves into slot 5 at y 75,
      // shrinking the list to six.
      if(this.screenType == 18 && GameState.midlet.getMoreGamesMode() == 0) {
         ListHost list = (ListHost)this.content;
         list.itemAt(5).setVisible(false);
         Widget replacement = list.itemAt(6);
         list.items[5] = replacement;
         list.count = 6;
         list.itemAt(5).setPosition((short)0, (short)75);
      }

      // Must run before super.buildLayout so the layout sees these changes.
      if(this.withLinkBar) {
         this.ensureLinkBar();
         this.selectAnimates = true;
      }

      ((ListHost)this.content).setSelected(0, false);
      super.buildLayout();
   }

   public final void runDeferred() {
   }

   public PersistentActor(byte screenType, boolean withLinkBar) {
      super(screenType);
      this.withLinkBar = withLinkBar;
   }
}
