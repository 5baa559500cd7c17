/*
 * Keeps a chain of focus nodes linked through next and handles four event codes that detach a
 * node, release focus, unwind the chain and pass an event along to its end. release picks its
 * partner node from the stage's busyFlag: 1 takes stage.focus, any other value takes next.
 */
package unnamed;

public class FocusNode extends Container {
   public FocusNode next;

   public final boolean handleEvent(Widget source, int evt, int arg) {
      switch(evt) {
      case -119:
         source.setContainer((Container)null);
         return true;
      case -118:
         this.release();
         return true;
      case -117:
         FocusNode following;
         // Walks from source along next until it reaches this, unlinking each node and sending
         // -119 to its follower with that node as source; the chain from source must reach this,
         // or following turns null.
         for(FocusNode node = (FocusNode)source; node != this; node = following) {
            following = node.next;
            node.next = null;
            following.dispatchEvent(node, -119, -1);
         }

         return true;
      case -116:
         // Only the last node of the chain, with next null, takes stage focus; earlier nodes
         // detach themselves and forward the event.
         if(this.next != null) {
            this.setContainer((Container)null);
            this.next.dispatchEvent(source, evt, arg);
         } else {
            Stage stage = GameState.stage;
            this.dispatchEvent(stage.focus, -117, -1);
            stage.focus = this;
            stage.busyFlag = 0;
            GameState.setState(-3);
         }

         return true;
      default:
         return false;
      }
   }

   public final void release() {
      Stage stage = GameState.stage;
      Widget found;
      if(stage.busyFlag == 1) {
         found = stage.focus;
      } else {
         found = this.next;
      }

      Widget other = found;
      Container parent = null;
      if(found != null) {
         // A node without a container of its own takes over the partner's container once the
         // partner has been handled.
         if(this.container == null) {
            parent = other.container;
         }

         if(stage.busyFlag == 1) {
            this.dispatchEvent(other, -117, -1);
            stage.focus = this;
         } else if(stage.busyFlag == 2) {
            other.setContainer((Container)null);
         }

         if(parent != null) {
            this.setContainer(parent);
         }
      }

      stage.selected = 0;
      GameState.stage.moveTo(this);
      stage.busyFlag = 0;
   }
}
