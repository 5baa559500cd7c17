/*
 * Gives the MIDI MIME type for the sound clip this player builds on.
 */
package unnamed;

public final class MidiPlayer extends SoundClip {
   public final String mimeType() {
      return "audio/midi";
   }
}
