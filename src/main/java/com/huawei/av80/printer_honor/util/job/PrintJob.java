/*
 * Immutable value made by its Builder: set the print type and target screen, then build copies
 * both into a new PrintJob. getTargetActivity is package-private, so only code in this package
 * reads the target screen.
 */
package com.huawei.av80.printer_honor.util.job;

/**
 * One print flow started from home or the card editor: its print type (0 AR, 1 album,
 * 2 credentials, 3 business card, 4 puzzle) and the screen PrintJobManager.start opens first.
 */
public class PrintJob {

    private final int printType;
    private final Class<?> targetActivity;

    private PrintJob(Builder builder) {
        this.printType = builder.printType;
        this.targetActivity = builder.targetActivity;
    }

    /**
     * The flow's print type.
     */
    public int getPrintType() {
        return printType;
    }

    Class<?> getTargetActivity() {
        return targetActivity;
    }

    public static class Builder {
        /**
         * Left unset, printType stays 0, the AR type, and targetActivity stays null.
         */
        private int printType;
        private Class<?> targetActivity;

        public Builder setPrintType(int printType) {
            this.printType = printType;
            return this;
        }

        public Builder setTargetActivity(Class<?> targetActivity) {
            this.targetActivity = targetActivity;
            return this;
        }

        public PrintJob build() {
            // The builder can be reused; each build copies its values at that moment.
            return new PrintJob(this);
        }
    }
}
