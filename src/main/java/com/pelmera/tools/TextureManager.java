/*
 * Keeps a list of OpenGL ES 1.x textures loaded from app resources or assets. Each entry holds the
 * GL name, the key it is found by (a resource id or a file name) and the pixel format chosen at
 * upload. Loading decodes a square bitmap and checks its size against the device limits. It may
 * convert the bitmap to a 16-bit config, then uploads it with automatic or hand-built mipmaps,
 * stores the entry and binds it. Lookups search the list by key and return a slot index, and
 * binding records that index so a repeated bind can be skipped. Slot indexes shift when entries
 * are removed, so the remembered bound slot is reset on every delete.
 */
package com.pelmera.tools;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.GLUtils;

import java.io.InputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Iterator;
import java.util.Vector;

import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11;

/**
 * Class for loading and managing currently active textures.
 */
public class TextureManager {
    // ///////////////////////////////////////////////////////
    private class TextureStruct
    // ///////////////////////////////////////////////////////
    {
        /**
         * One-element array because glGenTextures writes the new name into an array; element 0 is
         * the value passed to glBindTexture, and the whole array is passed to glDeleteTextures.
         */
        int[] m_TextureId = new int[1];
        /**
         * Chooses which key getTextureSlot compares for this entry: true means m_ResourceId, false
         * means m_FileName.
         */
        boolean m_ResourceIdUsed = false;
        int m_ResourceId = -99;
        /**
         * For resource-id entries addTexture_internal stores a "resource_id:" label here, so this
         * is non-null in both cases. That matters because a file-name search calls equals on this
         * field for every entry.
         */
        String m_FileName = null;
        /**
         * GL format and pixel type recorded at load time; buildMipmap_Manually and drawOnMipMaps
         * read them back to upload levels with the same layout.
         */
        int m_GLformat;
        int m_GLtype;
        /**
         * True only when the bitmap was actually copied to a 16-bit config. Together with
         * m_AlphaUsed, it decides which config every later scaled level is copied to.
         */
        boolean m_Converted16bit;
        boolean m_AlphaUsed;
        boolean m_Mipmapped;
        /**
         * Set by onResume_flagAll_UseAddOnce_ToBeReloaded. useTexture_addOnce treats a flagged
         * entry as missing and loads it again, and the new entry replaces this one with the flag
         * false.
         */
        boolean m_OnResumeRequiresReload = false;

        // only necessary for square textures
        int m_Width; // texture width
        int m_Height; // texture height

        /**
         * Format and type stay at their zero defaults until setFormatAndType runs;
         * addTexture_internal calls it on every branch before the entry is stored or used for a
         * manual mipmap upload.
         */
        TextureStruct(boolean use_resource_id, int res_id, String file_name,
                int width, int height) {
            m_ResourceIdUsed = use_resource_id;
            m_ResourceId = res_id;
            m_FileName = file_name;

            m_Width = width;
            m_Height = height;
        }

        public void setFormatAndType(int GLformat, int GLtype,
                boolean converted_to_16bit, boolean alpha_used,
                boolean mipmapped_filtering) {
            m_GLformat = GLformat;
            m_GLtype = GLtype;
            m_Converted16bit = converted_to_16bit;
            m_AlphaUsed = alpha_used;
            m_Mipmapped = mipmapped_filtering;
        }

        /**
         * Returns the side length for a square texture, else -1. addTexture_internal throws on
         * non-square bitmaps, so the entries it builds report their width here.
         */
        public int getSquareSize() {
            if (m_Width == m_Height)
                return m_Width;

            return -1;
        }
    }

    /**
     * A texture's slot number is its index in this list; every later index drops by one when an
     * earlier entry is removed.
     */
    Vector<TextureStruct> m_Textures = new Vector<TextureStruct>();
    private Context m_Context = null;
    private LogOutput DebugLogOutput = null;
    private PhoneAbilities m_PhoneAbilities = null;

    /**
     * Index of the texture last bound through useTextureSlot, or -1 when nothing has been bound
     * since construction or the last delete. Binds made outside this class are not seen here.
     */
    private int m_UsedTexture_SlotNumber = -1;

    // ///////////////////////////////////////////////////////
    public TextureManager(Context context, LogOutput debugLogOutput,
            PhoneAbilities phoneAbilities, int current_base_debuglevel)
    // ///////////////////////////////////////////////////////
    {
        m_Context = context;
        DebugLogOutput = debugLogOutput;
        m_PhoneAbilities = phoneAbilities;

        // Sets the level for the TEXMGR category that most messages below are logged under.
        DebugLogOutput.setCategoryLogLevel("TEXMGR", current_base_debuglevel);
    }

    // ///////////////////////////////////////////////////////
    public void invalidateTexturesLoadedOnce(GL10 gl)
    // ///////////////////////////////////////////////////////
    {
        // Frees the GL name and removes the entry for every texture. Deleting index 0 each pass
        // stays valid as the list shrinks: with 3 entries it calls deleteTexture(gl, 0) three
        // times and ends with an empty list and no bound slot.
        while (m_Textures.size() > 0) {
            // always delete first one for 1 loop
            deleteTexture(gl, 0);
        }
    }

    // ///////////////////////////////////////////////////////
    public void onResume_flagAll_UseAddOnce_ToBeReloaded()
    // ///////////////////////////////////////////////////////
    {
        // Only marks entries; the GL names and list entries stay until useTexture_addOnce reloads
        // each one on its next use. Entries added through the other add methods are flagged too,
        // but only useTexture_addOnce reads the flag.
        Iterator<TextureStruct> iterator = m_Textures.iterator();
        while (iterator.hasNext()) {
            TextureStruct tex_struct = iterator.next();

            tex_struct.m_OnResumeRequiresReload = true;
        }
    }

    // ///////////////////////////////////////////////////////
    private void deleteTexture(GL10 gl, int slot)
    // ///////////////////////////////////////////////////////
    {
        // TEXTURE: delete texture
        gl.glDeleteTextures(1, m_Textures.get(slot).m_TextureId, 0);
        // Removal must come after glDeleteTextures, because the GL name is read from this entry.
        // Every later entry moves down one slot, so the bound slot number no longer holds.
        m_Textures.remove(slot);
        m_UsedTexture_SlotNumber = -1;
    }

    // ///////////////////////////////////////////////////////
    public void unloadTexture(GL10 gl, int resource_id) throws Exception
    // ///////////////////////////////////////////////////////
    {
        // Throws from getTextureSlot when no resource-id entry matches, before any GL call is
        // made.
        int slot = getTextureSlot(true, resource_id, null);

        deleteTexture(gl, slot);
    }

    // ///////////////////////////////////////////////////////
    public void unloadTexture(GL10 gl, String file_name) throws Exception
    // ///////////////////////////////////////////////////////
    {
        // The -9999 id is ignored because this lookup compares file names.
        int slot = getTextureSlot(false, -9999, file_name);

        deleteTexture(gl, slot);
    }

    // ///////////////////////////////////////////////////////
    private int getTextureSlot(boolean use_resource_id, int ressource_id,
            String file_name) throws Exception
    // ///////////////////////////////////////////////////////
    {
        // Linear search returning the first matching index. A resource-id search only matches
        // entries loaded by resource id. A file-name search compares m_FileName of every entry,
        // including resource-id entries, whose stored label starts with "resource_id:".
        int size = m_Textures.size();

        for (int i = 0; i < size; i++) {
            TextureStruct tex_struct = m_Textures.get(i);
            if ((use_resource_id && tex_struct.m_ResourceIdUsed && tex_struct.m_ResourceId == ressource_id)
                    || (!use_resource_id && tex_struct.m_FileName
                            .equals(file_name))) {
                return i;
            }
        }

        // No match throws a checked Exception; useTexture_addOnce catches it to detect a texture
        // that is not loaded yet.
        throw new Exception(
                "TextureManager: Couldn't find texture for ressource_id: "
                        + ressource_id);
    }

    // ///////////////////////////////////////////////////////
    /**
     * Checks if a texture different from resource_id is currently used and loads
     * resource_id into use.
     * 
     * Returns the number of the slot that was loaded before.
     */
    public int useTextureIfNecessary(GL10 gl, int resource_id) throws Exception
    // ///////////////////////////////////////////////////////
    {
        // Returns the slot bound before the call, so a caller can restore it later with
        // useTextureSlot, or -1 if nothing was bound. Example: slot 2 bound and the id resolves to
        // slot 2, so no glBindTexture call is made and 2 is returned.
        int old_texture = m_UsedTexture_SlotNumber;
        int new_texture = getTextureSlot(true, resource_id, null);

        if (new_texture != old_texture) {
            // load correct texture, but only if neccessary
            useTextureSlot(gl, new_texture);
        }

        return old_texture;
    }

    // ///////////////////////////////////////////////////////
    public int useTextureIfNecessary(GL10 gl, String filename) throws Exception
    // ///////////////////////////////////////////////////////
    {
        // Same as the resource-id version, but the lookup is by file name and the -1 id is
        // ignored.
        int old_texture = m_UsedTexture_SlotNumber;
        int new_texture = getTextureSlot(false, -1, filename);

        if (new_texture != old_texture) {
            // load correct texture, but only if neccessary
            useTextureSlot(gl, new_texture);
        }

        return old_texture;
    }

    // ///////////////////////////////////////////////////////
    public void useTexture(GL10 gl, int resource_id) throws Exception
    // ///////////////////////////////////////////////////////
    {
        // Binds even when this slot is already recorded as bound; useTextureIfNecessary is the
        // variant that skips the repeat.
        useTextureSlot(gl, getTextureSlot(true, resource_id, null));
    }

    // ///////////////////////////////////////////////////////
    public void useTexture(GL10 gl, String file_name) throws Exception
    // ///////////////////////////////////////////////////////
    {
        useTextureSlot(gl, getTextureSlot(false, -9999, file_name));
    }

    // ///////////////////////////////////////////////////////
    public int getCurrentUsedTextureSlotNumber()
    // ///////////////////////////////////////////////////////
    {
        // Returns -1 when nothing is bound or after any delete.
        return m_UsedTexture_SlotNumber;
    }

    // ///////////////////////////////////////////////////////
    public void useTextureSlot(GL10 gl, int slot)
    // ///////////////////////////////////////////////////////
    {
        // An index outside the list, including -1, makes Vector.get throw
        // ArrayIndexOutOfBoundsException before any GL call.
        gl.glBindTexture(gl.GL_TEXTURE_2D, m_Textures.get(slot).m_TextureId[0]);

        // remember in member for faster checks later
        m_UsedTexture_SlotNumber = slot;

        // no debug output here for performance reasons
    }

    // ///////////////////////////////////////////////////////
    public boolean useTexture_addOnce(GL10 gl, String file_name,
            boolean mipmapped_filtering, boolean alpha_channel_needed,
            boolean convert_to_16bit_for_speed) throws Exception
    // ///////////////////////////////////////////////////////
    {
        // Returns true only when the texture was loaded during this call, either for the first
        // time or because the resume flag forced a reload.
        boolean added = false;
        int slot;

        try {
            // find out if that texture has been already added,
            // throws if not
            slot = getTextureSlot(false, -9999, file_name);

            if (m_Textures.get(slot).m_OnResumeRequiresReload) {
                // throws exception if content of a texure need to be reloaded
                // after resume
                throw new Exception("after resume, reload texture");
            }
        } catch (Exception e) {
            // Loads at full resolution, with one retry at half resolution on OutOfMemoryError. The
            // new entry replaces any flagged entry with the same file name, so the flag is
            // cleared.
            addTextureHighresAutoReduce(gl, file_name, mipmapped_filtering,
                    alpha_channel_needed, convert_to_16bit_for_speed);

            // load slot number of the latest loaded texture after it has been
            // added
            slot = getTextureSlot(false, -9999, file_name);

            // signalize to caller
            added = true;

            DebugLogOutput.log(2, "useTexture_addOnce() new slot: " + slot
                    + ", loaded freshly from:" + file_name);
        }

        // A freshly added texture was already bound by addTexture_internal, and that bind recorded
        // its slot, so this check normally skips a second bind.
        if (m_UsedTexture_SlotNumber != slot) {
            // load correct texture, but only if neccessary
            useTextureSlot(gl, slot);
        }

        return added;
    }

    // ///////////////////////////////////////////////////////
    public int getTextureHandle(int ressource_id) throws Exception
    // ///////////////////////////////////////////////////////
    {
        // Returns the GL name, not the slot index; throws if no resource-id entry matches.
        return m_Textures.get(getTextureSlot(true, ressource_id, null)).m_TextureId[0];
    }

    // ///////////////////////////////////////////////////////
    public void addTexture_orExchangeTextureStruct(
            TextureStruct newTextureStruct)
    // ///////////////////////////////////////////////////////
    {
        // Entries with the same key leave the list without glDeleteTextures, and the new entry is
        // appended at the end. The replacement therefore gets the highest slot index, and entries
        // after the removed one shift down by one.
        if (newTextureStruct.m_ResourceIdUsed) {
            // remove old texture in slot, do not destroy.
            // if resourceIdUsed = true then get slot based on resrc id, if not
            // based on filename
            for (int i = 0; i < m_Textures.size(); i++) {
                TextureStruct element = m_Textures
                        .elementAt(i);

                // Resource-id entries only replace other resource-id entries with the same id.
                if ((element.m_ResourceIdUsed)
                        && (element.m_ResourceId == newTextureStruct.m_ResourceId)) {
                    // remove it
                    m_Textures.remove(i);
                }
            }
        } else {
            for (int i = 0; i < m_Textures.size(); i++) {
                TextureStruct element = m_Textures
                        .elementAt(i);

                // File-name entries only replace other file-name entries; resource-id entries with
                // the same label are left alone.
                if ((!element.m_ResourceIdUsed)
                        && (element.m_FileName.equals(newTextureStruct.m_FileName))) {
                    // remove it
                    m_Textures.remove(i);
                }
            }
        }

        // add new texture in slot
        m_Textures.add(newTextureStruct);
    }

    // ///////////////////////////////////////////////////////
    public int addTextureHighresAutoReduce(GL10 gl, String file_name,
            boolean mipmapped_filtering, boolean alpha_channel_needed,
            boolean convert_to_16bit_for_speed) throws Exception
    // ///////////////////////////////////////////////////////
    {
        // addTexture_internal only reads the id when the file name is null or empty, so -9999 is
        // ignored for a non-empty name. An empty name here makes it throw, because the id is
        // negative.
        return addTextureHighresAutoReduce_internal(gl, -9999, // resource_id not
                                                               // used if
                                                               // filename avail.
                file_name, mipmapped_filtering, alpha_channel_needed,
                convert_to_16bit_for_speed);
    }

    // ///////////////////////////////////////////////////////
    public int addTextureHighresAutoReduce(GL10 gl, int resource_id,
            boolean mipmapped_filtering, boolean alpha_channel_needed,
            boolean convert_to_16bit_for_speed) throws Exception
    // ///////////////////////////////////////////////////////
    {
        // A null name makes addTexture_internal load by id; a negative id then throws.
        return addTextureHighresAutoReduce_internal(gl, resource_id,
                null, // filename not used if res id. avail.
                mipmapped_filtering, alpha_channel_needed,
                convert_to_16bit_for_speed);
    }

    // ///////////////////////////////////////////////////////
    private int addTextureHighresAutoReduce_internal(GL10 gl, int resource_id,
            String file_name, boolean mipmapped_filtering,
            boolean alpha_channel_needed, boolean convert_to_16bit_for_speed)
            throws Exception
    // ///////////////////////////////////////////////////////
    {
        // Receives the side length returned by addTexture_internal.
        int square_size; // result of addtexture
        try {
            // try fullsize
            square_size = addTexture_internal(gl, resource_id, file_name,
                    mipmapped_filtering, alpha_channel_needed,
                    convert_to_16bit_for_speed, 1);
        } catch (java.lang.OutOfMemoryError e) {
            // addTexture_internal also throws OutOfMemoryError when decoding returns null, a
            // 16-bit copy fails or the size exceeds the device limit, so each of these gets one
            // retry at sample size 2. For example, 2048x2048 reloads as 1024x1024. A second
            // failure is not caught and reaches the caller.
            DebugLogOutput.log(1,
                    "TextureManager.addTextureHighresAutoReduce_internal() catched OutOfMemoryError, trying to load texture again at 50% resolution after GC. Current "
                            + Tools.getMemoryStats()
                            + "\nCatched OutOfMemoryError was: " + e);

            // loading has not worked, try on half size, but first try
            // garbage collecting
            System.gc();

            // give unreferenced objects the opportunity to be freed
            Thread.sleep(1000);

            // try again
            square_size = addTexture_internal(gl, resource_id, file_name,
                    mipmapped_filtering, alpha_channel_needed,
                    convert_to_16bit_for_speed, 2);
        }

        // Side length of whichever attempt succeeded, so a caller can tell whether the half-size
        // retry was used.
        return square_size;
    }

    // ///////////////////////////////////////////////////////
    public int addTexture(GL10 gl, String file_name,
            boolean mipmapped_filtering, boolean alpha_channel_needed,
            boolean convert_to_16bit_for_speed, int load_size_divided_by)
            throws Exception
    // ///////////////////////////////////////////////////////
    {
        // -999 is ignored when the name is non-empty.
        return addTexture_internal(gl, -999, // resource_id not used if
                                             // filename avail.
                file_name, mipmapped_filtering, alpha_channel_needed,
                convert_to_16bit_for_speed, load_size_divided_by);
    }

    // ///////////////////////////////////////////////////////
    public int addTexture(GL10 gl, int resource_id,
            boolean mipmapped_filtering, boolean alpha_channel_needed,
            boolean convert_to_16bit_for_speed, int load_size_divided_by)
            throws Exception
    // ///////////////////////////////////////////////////////
    {
        // A null name makes addTexture_internal load by resource id.
        return addTexture_internal(gl, resource_id, null, // filename not used if
                                                          // res id. avail.
                mipmapped_filtering, alpha_channel_needed,
                convert_to_16bit_for_speed, load_size_divided_by);
    }

    // ///////////////////////////////////////////////////////
    private int addTexture_internal(GL10 gl, int resource_id, String file_name,
            boolean mipmapped_filtering, boolean alpha_channel_needed,
            boolean convert_to_16bit_for_speed, int load_size_divided_by)
            throws Exception
    // ///////////////////////////////////////////////////////
    {
        // performance: measure memory allocations and loading times
        StopWatch watch = new StopWatch();

        boolean use_resource_id = false;

        // The file name wins: a non-empty name is loaded from assets and the id is ignored. Only a
        // null or empty name falls back to the id, which must then be 0 or greater.
        if ((file_name == null) || (file_name.length() == 0)) {
            if (resource_id < 0) {
                // resource_id not given, and filename is empty,
                // invalid
                // parameters
                throw new Exception(
                        "TextureManager.addTexture: unexpected resource_id:"
                                + resource_id + " and no filename given!");
            } else {
                // The label becomes m_FileName of the entry and appears in log lines; for example,
                // id 255 gives "resource_id:ff".
                use_resource_id = true;
                // filename not given, but resource_id is valid.
                // thus use filename for construction of name for
                // debug output
                file_name = new String("resource_id:"
                        + Integer.toHexString(resource_id));
            }
        }

        DebugLogOutput.log("TEXMGR", 2,
                "TextureManager.addTexture() before loading of bitmap: "
                        + file_name + ". " + Tools.getMemoryStats());

        int width;
        int height;
        Bitmap bitmap = null;
        InputStream instream;

        // The stream is opened before the try, so a failure to open propagates directly and there
        // is no stream for the finally block to close.
        if (use_resource_id) {
            // load from in-apk resources
            instream = m_Context.getResources().openRawResource(resource_id);
        } else {
            // load from the apk assets
            instream = m_Context.getAssets().open(file_name,
                    AssetManager.ACCESS_BUFFER);
        }

        TextureStruct newTextureStruct;

        // The finally block closes the stream whether decoding and conversion succeed or throw.
        try {
            // configure bitmap factory to reduce texure on each dimension
            if (load_size_divided_by != 1) {
                // only log if texture is reduced to keep output lower
                DebugLogOutput.log("TEXMGR",
                        "TextureManager.addTexture() bitmap: " + file_name
                                + " trying BitmapFactory.decodeStream"
                                + " with sampleSize="
                                + load_size_divided_by);
            }

            // inSampleSize N makes the decoder return roughly 1/N of each dimension; for example,
            // 2 turns 512x512 into 256x256, and 1 decodes at full size.
            BitmapFactory.Options options;
            options = new BitmapFactory.Options();
            // divides each dimension by this factor
            options.inSampleSize = load_size_divided_by;

            bitmap = BitmapFactory.decodeStream(instream, null, options);

            // A null result is turned into OutOfMemoryError so that
            // addTextureHighresAutoReduce_internal retries at half resolution.
            if (bitmap == null)
                throw new OutOfMemoryError(
                        "BitmapFactory.decodeStream couldn't decode Image data for bitmap: "
                                + file_name + ". options.inSampleSize="
                                + load_size_divided_by);

            // width and height of texture
            width = bitmap.getWidth();
            height = bitmap.getHeight();
            // must be square
            if (width != height) {
                // Non-square is a plain Exception, which the OutOfMemoryError retry does not
                // catch, so it goes straight to the caller.
                throw new Exception(
                        "TextureManager.addTexture() non square texture given! bitmap: "
                                + file_name + " width:" + width + " height:"
                                + height);
            }
            // texture size must not exceed what the device allows
            int maxtexturesize = m_PhoneAbilities.checkMinMaxValue(
                    height,
                    PhoneAbilities.MINMAX_TEXTURESIZE);

            // Any result other than the height itself counts as out of range and is raised as
            // OutOfMemoryError. On the auto-reduce path, a texture twice the allowed size can
            // still load on the half-size retry.
            if (maxtexturesize != height) {
                throw new OutOfMemoryError("TextureManager.addTexture()"
                        + " texture size exceeds what is allowed on device!"
                        + " bitmap: " + file_name
                        + " allowed:" + maxtexturesize
                        + " given:" + height);
            }

            DebugLogOutput.log("TEXMGR", 2,
                    "TextureManager.addTexture() "
                            + "post bitmap load - "
                            + Tools.getMemoryStats());

            // The entry is built before its format is chosen, and it is only added to the list
            // after the GL upload further down.
            newTextureStruct = new TextureStruct(use_resource_id, resource_id,
                    file_name, width, height);

            // Conversion needs both the caller's request and device support; otherwise the branch
            // below records m_Converted16bit as false.
            if ((convert_to_16bit_for_speed)
                    && (m_PhoneAbilities
                            .isSupported(PhoneAbilities.ABILITY_CONVERT_TEXTURES_16BIT))) {
                if (alpha_channel_needed) {
                    // with alpha
                    bitmap = bitmap.copy(Bitmap.Config.ARGB_4444, false);

                    if (bitmap == null) {
                        throw new OutOfMemoryError(
                                "TextureManager::addTexture() Error: Bitmap is NULL"
                                        + " after trying to CONVERT to 16bit RGBA_4444 with alpha!");
                    }

                    // ARGB_4444 pixels match GL_RGBA with GL_UNSIGNED_SHORT_4_4_4_4, two bytes a
                    // pixel, which is what imageToTexture2D sizes its buffer for.
                    newTextureStruct.setFormatAndType(
                            GL10.GL_RGBA,
                            GL10.GL_UNSIGNED_SHORT_4_4_4_4,
                            convert_to_16bit_for_speed,
                            alpha_channel_needed,
                            mipmapped_filtering);

                    DebugLogOutput.log("TEXMGR", "TextureManager.addTexture() bitmap: "
                            + file_name + " CONVERTED bitmap to 16bit RGBA_4444 with alpha!");
                } else {
                    // no alpha, only full RGB. no alpha channel at all!
                    bitmap = bitmap.copy(Bitmap.Config.RGB_565, false);

                    if (bitmap == null) {
                        throw new OutOfMemoryError(
                                "TextureManager::addTexture() Error: Bitmap is NULL"
                                        + " after trying to CONVERT to 16bit RGB_565 without alpha!");
                    }

                    // RGB_565 pixels match GL_RGB with GL_UNSIGNED_SHORT_5_6_5, also two bytes a
                    // pixel.
                    newTextureStruct.setFormatAndType(
                            GL10.GL_RGB,
                            GL10.GL_UNSIGNED_SHORT_5_6_5,
                            convert_to_16bit_for_speed,
                            alpha_channel_needed,
                            mipmapped_filtering);

                    DebugLogOutput.log(
                            "TEXMGR",
                            "TextureManager.addTexture() bitmap: "
                                    + file_name
                                    + " CONVERTED bitmap to 16bit RGB_565 without alpha!");
                }
            } else {
                // No 16-bit conversion was asked for, or it is unsupported, so the bitmap is
                // uploaded in the config it was decoded with, ARGB_8888: four bytes a pixel also
                // without alpha, and no mipmap level is converted either.
                if (alpha_channel_needed) {
                    // Both branches record the same GL format and type and differ only in the
                    // alpha flag, which drawOnMipMaps reads.
                    newTextureStruct.setFormatAndType(
                            GL10.GL_RGBA,
                            GL10.GL_UNSIGNED_BYTE,
                            false,
                            alpha_channel_needed,
                            mipmapped_filtering);
                } else {
                    newTextureStruct.setFormatAndType(
                            GL10.GL_RGBA,
                            GL10.GL_UNSIGNED_BYTE,
                            false,
                            alpha_channel_needed,
                            mipmapped_filtering);
                }
            }
        } finally {
            // A failing close is only reported, so it cannot replace an exception thrown by the
            // decode above.
            try {
                // close resoure and file explicitly
                instream.close();
            } catch (Exception e) {
                new ErrorOutput("TextureManager::addTexture()",
                        "Exception closing stream, bitmap: " + file_name, e);
            }
        }

        // performance check
        watch.addStoppedTime(
                "open file + BitmapFactory.decodeStream + bitmap conversion", 1);

        // TEXTURE: Enable texturing
        gl.glEnable(gl.GL_TEXTURE_2D);

        // From here on, any Exception is reported and swallowed, while OutOfMemoryError recycles
        // the bitmap and is rethrown for the retry.
        try {
            // TEXTURE: create texture
            gl.glGenTextures(1, newTextureStruct.m_TextureId, 0);

            // TEXTURE: configure texture entry with bind
            gl.glBindTexture(gl.GL_TEXTURE_2D,
                    newTextureStruct.m_TextureId[0]);

            // upload bitmap data to the texture
            if (mipmapped_filtering) {
                // With GL_GENERATE_MIPMAP set before texImage2D, GL builds the smaller levels from
                // level 0. This parameter comes from GL11, hence the device ability check first.
                if (m_PhoneAbilities
                        .isSupported(PhoneAbilities.ABILITY_MIPMAP_AUTO_GENERATE)) {
                    DebugLogOutput.log("TEXMGR",
                            "TextureManager.addTexture() bitmap: " + file_name
                                    + " using automatic GENERATE_MIPMAP.");

                    // automatically enables mipmapping with TRUE
                    gl.glTexParameterf(GL10.GL_TEXTURE_2D,
                            GL11.GL_GENERATE_MIPMAP, GL10.GL_TRUE);

                    // upload
                    GLUtils.texImage2D(
                            GL10.GL_TEXTURE_2D,
                            0, // create everything starting at
                               // base mipmap level 0, autogenerate the rest
                            bitmap,
                            0); // no border

                    // performance check
                    watch.addStoppedTime(
                            "automatic mipmaps via GLUtils.texImage2D", 1);

                } else {
                    // automatic mipmap generation not supported, build
                    // the levels manually
                    boolean convert_abgr_to_argb = false;

                    DebugLogOutput.log("TEXMGR",
                            "TextureManager.addTexture() bitmap: " + file_name
                                    + " calling buildMipmap_Manually()"
                                    + " with dimensions: " + width
                                    + "x"
                                    + height
                                    + " (converting abgr to argb: "
                                    + convert_abgr_to_argb
                                    + ")");

                    // The manual path uploads every level itself using the format and type stored
                    // in newTextureStruct, which setFormatAndType filled above.
                    buildMipmap_Manually(gl, bitmap, convert_abgr_to_argb,
                            newTextureStruct);

                    // performance check
                    watch.addStoppedTime("buildMipmap_Manually", 1);
                }
            } else {
                // upload bitmap data to the texture
                GLUtils.texImage2D(GL10.GL_TEXTURE_2D,
                        0, // base mipmap level 0, no more
                        bitmap,
                        0); // no border

                // performance check
                watch.addStoppedTime(
                        "no mipmaps via GLUtils.texImage2D", 1);
            }

            // wrap mode for texture coordinates larger than 1 and
            // smaller than 0. here: tile around image
            gl.glTexParameterf(gl.GL_TEXTURE_2D,
                    gl.GL_TEXTURE_WRAP_S, GL10.GL_REPEAT);
            // REPEAT on both axes tiles the image, so coordinates such as 1.5 sample the same
            // texel as 0.5.
            gl.glTexParameterf(gl.GL_TEXTURE_2D,
                    gl.GL_TEXTURE_WRAP_T, GL10.GL_REPEAT);

            // Magnification is linear in both modes; only minification depends on mipmapping.
            gl.glTexParameterf(gl.GL_TEXTURE_2D,
                    gl.GL_TEXTURE_MAG_FILTER, gl.GL_LINEAR);

            // GL_LINEAR_MIPMAP_NEAREST picks the nearest level and filters linearly within it. A
            // mipmap minification filter needs the full chain of levels, so non-mipmapped textures
            // use GL_NEAREST, which reads level 0 only.
            if (mipmapped_filtering) {
                // default if using mipmapping
                gl.glTexParameterf(gl.GL_TEXTURE_2D,
                        gl.GL_TEXTURE_MIN_FILTER,
                        gl.GL_LINEAR_MIPMAP_NEAREST);
            } else {
                // default if no mipmapping
                gl.glTexParameterf(gl.GL_TEXTURE_2D,
                        gl.GL_TEXTURE_MIN_FILTER, gl.GL_NEAREST);
            }
            // bitmap is not used any longer and can be freed
            bitmap.recycle();

            // Stored only after the upload; an entry with the same key leaves the list and this
            // one is appended.
            addTexture_orExchangeTextureStruct(newTextureStruct);

            // always activate the new texture
            if (use_resource_id)
                useTexture(gl, resource_id);
            else
                useTexture(gl, file_name);

            // Logs the final format and type, which show whether the 16-bit conversion took place.
            DebugLogOutput.log("TEXMGR",
                    "TextureManager.addTexture() bitmap: " + file_name
                            + " with: "
                            + PhoneAbilities.getGLformatAndString(
                                    newTextureStruct.m_GLformat,
                                    newTextureStruct.m_GLtype));

        } catch (Exception e)// ----------------------------------
        {
            // -1 and false are what the error line shows when there is no bitmap to read the
            // values from.
            int bitmapwidth = -1;
            int bitmapheight = -1;
            boolean alpha = false;

            if (bitmap != null) {
                bitmapwidth = bitmap.getWidth();
                bitmapheight = bitmap.getHeight();
                alpha = bitmap.hasAlpha();
            }

            new ErrorOutput("TextureManager::addTexture()",
                    "Error loading bitmap: " + file_name
                            + ", dimensions: " + bitmapwidth + "x"
                            + bitmapheight
                            + ", has alpha: " + alpha + ". Exception", e);

        } catch (java.lang.OutOfMemoryError e)// -------------------------------------
        {
            // Frees the pixel memory before addTextureHighresAutoReduce_internal decodes again at
            // half size.
            bitmap.recycle();

            // pass out of memory error to caller for further handling
            throw e;
        }

        // performance check
        watch.addStoppedTime("post upload + finish", 1);

        // Time covers opening, decoding, conversion, upload and storing the entry.
        long duration = watch.getElapsedMilliSeconds();

        // Loads over 150 ms are always logged under TEXMGR; the per-step breakdown below only
        // appears at log level 2 or higher.
        if (duration > 150) {
            DebugLogOutput.log("TEXMGR",
                    "TextureManager.addTexture() bitmap: " + file_name
                            + " performance: took " + duration);
        }

        if (DebugLogOutput.isCurrentLogLevelAtleast(2))
            watch.logStoppedTimes_resetStorage(DebugLogOutput,
                    "load texture: " + file_name);

        // square size of the loaded texture, -1 if not square
        return newTextureStruct.getSquareSize();
    }

    // ///////////////////////////////////////////////////////
    public void buildMipmap_Manually(GL10 gl, Bitmap bitmap,
            boolean convert_abgr_to_argb, TextureStruct currentTexStruct)
            throws Exception
    // ///////////////////////////////////////////////////////
    {
        // Uploads level 0 from the given bitmap and then each halved level down to one pixel. When
        // the entry was converted, each scaled level is copied to its 16-bit config so it matches
        // the recorded format and type.
        int height = bitmap.getHeight();
        int width = bitmap.getWidth();

        // Must be square because the loop halves both sides together and stops as soon as either
        // one reaches 1.
        if (height != width) {
            throw new Exception(
                    "TextureManager::buildMipmap() given bitmap is not of square size. "
                            + "it's height:" + height
                            + " is not equal to it's width:" + width);
        }

        // addTexture_internal passes false here, so the swap only runs when another caller asks
        // for it.
        if (convert_abgr_to_argb) {
            try {
                int[] color_array = new int[width * height];
                int array_start_pos = 0;
                int x_offset_start = 0; // x pos. to start within bitmap
                int y_offset_start = 0; // y pos. to start within bitmap
                int target_texure_width = width; // like bitmap columns
                int target_texure_height = height; // like bitmap rows

                bitmap.getPixels(
                        color_array,
                        array_start_pos,
                        target_texure_width,
                        x_offset_start,
                        y_offset_start,
                        target_texure_width,
                        target_texure_height);

                // abgr => argb
                // swap the Blue with the Red part
                for (int i = 0; i < color_array.length; i++) {
                    int pixel = color_array[i];
                    // Example: 0x11223344 becomes 0x11443322. Alpha 0x11 and green 0x33 stay in
                    // place, while 0x22 and 0x44 trade places.
                    color_array[i] = (pixel & 0x000000FF) << 16
                            | (pixel & 0x00FF0000) >> 16
                            // leave alpha and green unchanged
                            | (pixel & 0xFF00FF00);

                }

                // Only the local reference changes, so the loop below uploads the swapped copy and
                // later recycles it.
                bitmap = Bitmap.createBitmap(
                        color_array,
                        array_start_pos,
                        target_texure_width,
                        target_texure_width,
                        target_texure_height,
                        bitmap.getConfig());

            } catch (Exception e) {
                throw new Exception(
                        "TextureManager::buildMipmap() Exception while converting ABGR to ARGB: "
                                + e);
            }
        }

        DebugLogOutput.log(
                "TEXMGR",
                2,
                "buildMipmap_Manually with: "
                        + PhoneAbilities.getGLformatAndString(
                                currentTexStruct.m_GLformat,
                                currentTexStruct.m_GLtype));

        Bitmap bitmap2;
        int level = 0;

        // Trace for 8x8: level 0 at 8x8, 1 at 4x4, 2 at 2x2 and 3 at 1x1, then the break, which
        // makes 4 uploads in all.
        while (height >= 1 || width >= 1) {
            // first upload is the original bitmap

            // upload current bitmap to texture
            imageToTexture2D(
                    gl,
                    bitmap,
                    level,
                    currentTexStruct.m_GLformat,
                    currentTexStruct.m_GLtype);

            // smallest level reached
            if (height == 1 || width == 1) {
                // The break comes after the upload, so the 1x1 level is sent too.
                break;
            }

            level++;

            // Integer halving; a power-of-two side keeps both sides equal, for example 256 to 128.
            height /= 2;
            width /= 2;

            // scale down bitmap
            bitmap2 = Bitmap.createScaledBitmap(bitmap, width, height, false);

            // done with previous bitmap
            bitmap.recycle();

            // store it into bimap for upload to texture
            bitmap = bitmap2;

            // The scaled bitmap is copied again so its bytes match the recorded 16-bit type;
            // imageToTexture2D sizes its buffer at two bytes a pixel for those types.
            if (currentTexStruct.m_Converted16bit) {
                if (currentTexStruct.m_AlphaUsed) {
                    bitmap = bitmap.copy(Bitmap.Config.ARGB_4444, false);
                } else {
                    bitmap = bitmap.copy(Bitmap.Config.RGB_565, false);
                }
            }
        }
    }

    // ///////////////////////////////////////////////////////
    private static void imageToTexture2D(GL10 gl, Bitmap bmp, int level,
            int gl_format, int gl_type)
    // ///////////////////////////////////////////////////////
    {
        // Copies the bitmap's stored pixels into a direct buffer and uploads them as one level
        // with glTexImage2D. The same value is passed as internal format and format, as GL ES 1.x
        // requires.
        int width = bmp.getWidth();
        int height = bmp.getHeight();
        // Four bytes a pixel covers GL_UNSIGNED_BYTE with GL_RGBA. For example, 64x64 needs 16384
        // bytes, or 8192 bytes for the 16-bit types below.
        int bytes_per_pixel = 4;

        if (gl_type == GL10.GL_UNSIGNED_SHORT_5_6_5) {
            // short = 2 bytes per pixel
            bytes_per_pixel = 2;
        } else if (gl_type == GL10.GL_UNSIGNED_SHORT_4_4_4_4) {
            // short = 2 bytes per pixel
            bytes_per_pixel = 2;
        } else if (gl_type == GL10.GL_UNSIGNED_SHORT_5_5_5_1) {
            // short = 2 bytes per pixel
            bytes_per_pixel = 2;
        }

        // the buffer is constructed by its size:
        // width*height*bytes_per_pixel
        ByteBuffer pixelbuf = ByteBuffer.allocateDirect(width * height
                * bytes_per_pixel);

        // copyPixelsToBuffer writes the bitmap's bytes as stored, so the size computed above only
        // fits when the bitmap config uses that many bytes a pixel.
        pixelbuf.order(ByteOrder.nativeOrder());
        bmp.copyPixelsToBuffer(pixelbuf);
        ((Buffer) pixelbuf).position(0);

        // Uploads into whatever texture is currently bound to GL_TEXTURE_2D; buildMipmap_Manually
        // is called right after the bind in addTexture_internal.
        gl.glTexImage2D(
                gl.GL_TEXTURE_2D,     // target
                level,        // level. 0=base image. 1+ = reduction images
                gl_format,      // internalformat. constant num. components ..
                width,   // width
                height,   // height
                0,            // border
                gl_format,      // format (must match internalformat!!!!!)
                gl_type,      // type of pixel data
                pixelbuf);  // pixel buffer
    }

    // ///////////////////////////////////////////////////////
    public void drawOnMipMaps(GL10 gl, PhoneAbilities phoneAbilities,
            Bitmap bitmap, int x, int y)
    // ///////////////////////////////////////////////////////
    {
        // Draws a bitmap into the texture at (x, y) on level 0. Unless GL generates the mipmaps,
        // it also draws on smaller levels, halving position and size each time, for up to five
        // levels.
        boolean autogenerateMipmaps = false;
        boolean useGLUtilsTexSubImage2D = false;

        // If an ability query throws, the flags keep their false values: manual level updates and
        // the imageToTexture2D_SubTexture path.
        try {
            autogenerateMipmaps = m_PhoneAbilities
                    .isSupported(PhoneAbilities.ABILITY_MIPMAP_AUTO_GENERATE);
            // This check uses the phoneAbilities argument, while the mipmap check above uses the
            // stored m_PhoneAbilities.
            useGLUtilsTexSubImage2D = phoneAbilities
                    .isSupported(PhoneAbilities.ABILITY_GLUTILS_TEXSUBIMAGE2D_NONSQUARE);
        } catch (Exception e) {
            new ErrorOutput("TextureManager.drawOnMipMaps",
                    "Problem with PhoneAbilities:", e);
        }

        // Targets the slot that useTextureSlot recorded last and reads its format from there. No
        // bind is made here, so that texture must still be the one bound in GL.
        TextureStruct currentTexStruct = m_Textures
                .get(m_UsedTexture_SlotNumber);

        DebugLogOutput
                .log("TEXMGR",
                        2,
                        "drawOnMipMaps with: "
                                + PhoneAbilities
                                        .getGLformatAndString(
                                                currentTexStruct.m_GLformat,
                                                currentTexStruct.m_GLtype));

        // upload bitmap data to the texture
        // upload from mipmap level 0 and up
        int level = 0;

        int height = bitmap.getHeight();
        int width = bitmap.getWidth();

        // only the first five mipmap levels, for performance
        while (height >= 1 && width >= 1 && level < 5) {

            // must convert on each level again, since the scaled bitmap is
            // not 16bit
            if (currentTexStruct.m_Converted16bit) {
                // Copying to the entry's 16-bit config keeps the bytes in line with the format and
                // type passed to imageToTexture2D_SubTexture.
                if (currentTexStruct.m_AlphaUsed) {
                    bitmap = bitmap.copy(Bitmap.Config.ARGB_4444, false);
                } else {
                    bitmap = bitmap.copy(Bitmap.Config.RGB_565, false);
                }
            } else {
                if (!currentTexStruct.m_AlphaUsed) {
                    // no alpha, only full RGB. no alpha channel at all!
                    // make an error log entry
                    DebugLogOutput
                            .log("TEXMGR",
                                    0,
                                    "drawOnMipMaps with: "
                                            + PhoneAbilities
                                                    .getGLformatAndString(
                                                            currentTexStruct.m_GLformat,
                                                            currentTexStruct.m_GLtype)
                                            + ". Trying to draw on NON alpha texture. NOT YET IMPLEMENTED. "
                                            + "might crash on some phones!");
                }
            }

            // GLUtils.texSubImage2D takes format and type from the bitmap; the other path uses the
            // values stored in the entry.
            if (useGLUtilsTexSubImage2D) {
                GLUtils.texSubImage2D(
                        GL10.GL_TEXTURE_2D,
                        level, // mipmap level, range 0 to x.
                        x, // x
                        y, // y
                        bitmap);
            } else {
                imageToTexture2D_SubTexture(
                        gl,
                        bitmap,
                        level,
                        x,
                        y,
                        currentTexStruct.m_GLformat,
                        currentTexStruct.m_GLtype);
            }

            // Runs after every level, naming the level, position and size in its message.
            PhoneAbilities
                    .checkForGlErrors(
                            gl,
                            "TextureManager.drawOnMipMaps() after texSubImage2D"
                                    + " (" + useGLUtilsTexSubImage2D + ") for bitmap"
                                    + " level:" + level
                                    + ", drawing pos x:" + x
                                    + " y:" + y
                                    + ", bitmap width:" + width
                                    + " height:" + height);

            // After a level is drawn, the method returns when GL generates the smaller levels
            // itself, or when either side is 1 and cannot be halved.
            if (height > 1 && width > 1) {
                if (autogenerateMipmaps) {
                    // generated automatically, return
                    return;
                }
            } else {
                // one dimension cannot be scaled any further
                return;
            }

            level++;

            // The guards keep a side from reaching 0, but the check above already returned when a
            // side was 1.
            if (height > 1) {
                height = height / 2;
            }
            if (width > 1) {
                width = width / 2;
            }

            // scale position to fit the next mipmap level
            x = x / 2;
            // Example: a 32x16 patch drawn at (10, 7) goes to level 1 as 16x8 at (5, 3), then to
            // level 2 as 8x4 at (2, 1).
            y = y / 2;

            // create bitmap of half size for next round.
            Bitmap bitmap2 = Bitmap.createScaledBitmap(bitmap, width, height,
                    true);

            // Filtered scaling (true) makes the next level; it is copied to the 16-bit config
            // again at the top of the loop.
            bitmap = bitmap2;
        }
    }

    // ///////////////////////////////////////////////////////
    public void imageToTexture2D_SubTexture(GL10 gl,
            Bitmap bmp, int level, int xoffset, int yoffset, int gl_format,
            int gl_type)
    // ///////////////////////////////////////////////////////
    {
        // Uses the same buffer sizing as imageToTexture2D, but writes a width x height rectangle
        // at (xoffset, yoffset) into a level that already exists.
        int width = bmp.getWidth();
        int height = bmp.getHeight();
        int bytes_per_pixel = 4;

        if (gl_type == GL10.GL_UNSIGNED_SHORT_5_6_5) {
            // short = 2 bytes per pixel
            bytes_per_pixel = 2;
        } else if (gl_type == GL10.GL_UNSIGNED_SHORT_4_4_4_4) {
            // short = 2 bytes per pixel
            bytes_per_pixel = 2;
        } else if (gl_type == GL10.GL_UNSIGNED_SHORT_5_5_5_1) {
            // short = 2 bytes per pixel
            bytes_per_pixel = 2;
        }

        // the buffer is constructed by its size:
        // width*height*bytes_per_pixel
        ByteBuffer bytebuf = ByteBuffer.allocateDirect(width * height
                * bytes_per_pixel);

        // Native byte order, then the bitmap's stored bytes are copied in; the position is reset
        // so GL reads from the start.
        bytebuf.order(ByteOrder.nativeOrder());
        bmp.copyPixelsToBuffer(bytebuf);
        ((Buffer) bytebuf).position(0);

        // glTexSubImage2D only replaces pixels, so format and type must match the bytes copied
        // above and the level's existing format.
        gl.glTexSubImage2D(gl.GL_TEXTURE_2D, // target
                level, // level. 0=base image. 1+ = reduction images
                xoffset, // xoffset
                yoffset, // yoffset
                width, // width
                height, // height
                gl_format, // format
                gl_type, // type of pixel data
                bytebuf); // pixel buffer
    }
}
