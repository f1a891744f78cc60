package app.race;

import app.cup.Stage;
import app.game.Game;

public final class Cell {
        /**
         * Layout: red in bits 24-31, green in 16-23, blue in 8-15, shade in the low byte.
         */
        private int colorBits;
        /**
         * Type index in bits 8-15, state or subtype in bits 0-7.
         */
        private int typeBits;
        private static Game templates;
        
        public Cell() {
            initialize(0x00, 0x00, 0x00);
        }
        
        public Cell(int red, int green, int blue) {
            initialize(red, green, blue);
        }
        
        private void initialize(int red, int green, int blue) {
            // Loaded by the first Cell built and then shared by all cells.
            if(null == templates) {
                templates = Game.getInstance();
            }
            
            this.colorBits = 0x00;
            this.typeBits = 0x00;
            
            this.colorBits &= 0x00FFFFFF;
            this.colorBits |= red << 24;

            this.colorBits &= 0xFF00FFFF;
            this.colorBits |= green << 16;

            this.colorBits &= 0xFFFF00FF;
            this.colorBits |= blue << 8;

            // typeBits was just zeroed, so the kept subtype is 0 and the type byte reads none (0xFF).
            setTypeIndex(-1);
        }
        
        public final Stage getTemplate() {
            int classIndex = (this.typeBits & 0xFF00) >> 8;
            return classIndex == 0xFF ? null : templates.chips[classIndex];
        }
        
        public final void setTypeIndex(int typeIndex) {
            // Keeps the current subtype byte and changes only the type byte.
            setType(typeIndex, this.typeBits & 0x00FF);
        }
        
        /**
         * A type index of -1 is stored as 0xFF, none. stateIndex should stay within 0-255, or it
         * spills into the type byte.
         */
        public final void setType(int typeIndex, int stateIndex) {
            this.typeBits = (typeIndex == -1 ? 0x00FF : typeIndex) << 8 | stateIndex;
        }
        
        public final int getSubtype() {
            return this.typeBits & 0x00FF;
        }
        
        public final void setSubtype(int stateIndex) {
            this.typeBits = (this.typeBits & 0xFF00) | stateIndex;
        }
        
        public final void reset() {
            // -256 is 0xFFFFFF00: the subtype becomes 0 and the masked type index reads 0xFF, none.
            this.typeBits = -256;
        }
        
        public final boolean hasFlag(int flag) {
            Stage stage = getTemplate();
            return null == stage ? false : (stage.flags & flag) != 0;
        }
        
        public final void setShade(int shadeIndex) {
            // Replaces the whole low byte, and that byte includes the bit read by getVisibleBit.
            this.colorBits = (this.colorBits & 0xFFFFFF00) | shadeIndex;
        }
        
        public final boolean isPassable() {
            Stage stage = getTemplate();
            int subtype = getSubtype();
            // False when there is no template, no unlockedFlags table, or the subtype falls
            // outside that table.
            return null != stage && null != stage.unlockedFlags && subtype >= 0 && stage.unlockedFlags.length > subtype
                    ? stage.unlockedFlags[subtype] : false;
        }
        
        public final int getLight() {
            // Light and brightness come only from the green and blue channels; red is not used.
            return Game.toScreen(getGreen(), getBlue())[0];
        }
        
        public final int getBrightness() {
            return Game.toScreen(getGreen(), getBlue())[1];
        }
        
        public final int getRed() {
            return (this.colorBits & 0xFFFFFFFF & 0xFF000000) >>> 24;
        }
        
        public final int getGreen() {
            return (this.colorBits & 0xFFFFFFFF & 0x00FF0000) >> 16;
        }
        
        public final int getBlue() {
            return (this.colorBits & 0xFFFFFFFF & 0x0000FF00) >> 8;
        }
        
        public final int getVisibleBit() {
            return (this.colorBits & 0xFFFFFFFF) & 0x01;
        }
    }
