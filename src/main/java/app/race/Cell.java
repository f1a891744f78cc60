package app.race;

import app.cup.Stage;
import app.game.Game;

public final class Cell {
        /**
         * Layout: stack layer in bits 24-31, column in 16-23, row in 8-15, shade in the low byte.
         */
        private int placeBits;
        /**
         * Type index in bits 8-15, state or subtype in bits 0-7.
         */
        private int typeBits;
        private static Game game;
        
        public Cell() {
            initialize(0x00, 0x00, 0x00);
        }
        
        public Cell(int layer, int column, int row) {
            initialize(layer, column, row);
        }
        
        private void initialize(int layer, int column, int row) {
            // Loaded by the first Cell built and then shared by all cells.
            if(null == game) {
                game = Game.getInstance();
            }
            
            this.placeBits = 0x00;
            this.typeBits = 0x00;
            
            this.placeBits &= 0x00FFFFFF;
            this.placeBits |= layer << 24;

            this.placeBits &= 0xFF00FFFF;
            this.placeBits |= column << 16;

            this.placeBits &= 0xFFFF00FF;
            this.placeBits |= row << 8;

            // typeBits was just zeroed, so the kept subtype is 0 and the type byte reads none (0xFF).
            setTypeIndex(-1);
        }
        
        public final Stage getTemplate() {
            int typeIndex = (this.typeBits & 0xFF00) >> 8;
            return typeIndex == 0xFF ? null : game.chips[typeIndex];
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
            this.placeBits = (this.placeBits & 0xFFFFFF00) | shadeIndex;
        }
        
        public final boolean isPassable() {
            Stage stage = getTemplate();
            int subtype = getSubtype();
            // False when there is no template, no unlockedFlags table, or the subtype falls
            // outside that table.
            return null != stage && null != stage.unlockedFlags && subtype >= 0 && stage.unlockedFlags.length > subtype
                    ? stage.unlockedFlags[subtype] : false;
        }
        
        public final int getScreenX() {
            // The screen position comes only from the column and row; the layer is not used.
            return Game.toScreen(getColumn(), getRow())[0];
        }
        
        public final int getScreenY() {
            return Game.toScreen(getColumn(), getRow())[1];
        }
        
        public final int getLayer() {
            return (this.placeBits & 0xFFFFFFFF & 0xFF000000) >>> 24;
        }
        
        public final int getColumn() {
            return (this.placeBits & 0xFFFFFFFF & 0x00FF0000) >> 16;
        }
        
        public final int getRow() {
            return (this.placeBits & 0xFFFFFFFF & 0x0000FF00) >> 8;
        }
        
        public final int getVisibleBit() {
            return (this.placeBits & 0xFFFFFFFF) & 0x01;
        }
    }
