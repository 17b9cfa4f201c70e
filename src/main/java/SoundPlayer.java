/*
 * Plays a sound resource through a media Player whose content type comes from the name's
 * extension, or a single tone, and turns media failures into ProgramError 4101.
 */
import java.io.IOException;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;

// Sounds through javax.microedition.media: a sound resource, or a tone
public class SoundPlayer {
    // Plays the sound resource of that name, its type named by its extension
    public void play(final String name) {
        final String lower = name.toLowerCase();
        // Any name that is not .mid, .amr or .mp3 is played as WAV.
        String type = "audio/x-wav";
        // Compared in lower case, so ".MID" counts as well.
        if (lower.endsWith(".mid")) {
            type = "audio/midi";
        } else if (lower.endsWith(".amr")) {
            type = "audio/amr";
        } else if (lower.endsWith(".mp3")) {
            type = "audio/mpeg";
        }
        try {
            // The player is not kept, so nothing here can stop or close the sound later.
            Manager.createPlayer(this.getClass().getResourceAsStream(name), type).start();
        } catch (IOException ex) {
            throw new ProgramError(4101);
        } catch (MediaException ex) {
            throw new ProgramError(4101);
        } catch (IllegalArgumentException ex) {
            // The host has no sound line for it (MicroEmulator says so only for tones): the program goes on
        }
    }

    public static void tone(final int note, final int duration) {
        try {
            // The note is a MIDI note number (60 is middle C), the duration is in milliseconds and
            // 100 is the loudest volume.
            Manager.playTone(note, duration, 100);
        } catch (MediaException ex) {
            throw new ProgramError(4101);
        }
    }
}
