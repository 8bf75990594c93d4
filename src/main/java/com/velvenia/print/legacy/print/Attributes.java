/*
 * Converts a PrintJobRequest into the two javax.print attribute sets a print job needs. Job name,
 * user and copies go into the request-level set; media size, sides and chromaticity go into the
 * document-level set. The Builder fills mutable hash sets, and build wraps them in unmodifiable
 * views. fromRequest forms the job name from the request name and a caller-supplied id, then
 * applies every setting through the builder.
 */
package com.velvenia.print.legacy.print;

import com.velvenia.print.PaperFormat;
import com.velvenia.print.models.Color;
import com.velvenia.print.models.Duplex;
import com.velvenia.print.models.MediaSize;
import com.velvenia.print.models.PrintJobRequest;

import java.util.Locale;
import java.util.Objects;

import javax.print.attribute.AttributeSetUtilities;
import javax.print.attribute.DocAttributeSet;
import javax.print.attribute.HashDocAttributeSet;
import javax.print.attribute.HashPrintRequestAttributeSet;
import javax.print.attribute.PrintRequestAttributeSet;
import javax.print.attribute.standard.Chromaticity;
import javax.print.attribute.standard.Copies;
import javax.print.attribute.standard.JobName;
import javax.print.attribute.standard.RequestingUserName;
import javax.print.attribute.standard.Sides;

/* package */ final class Attributes {
    private final PrintRequestAttributeSet printAttributes;
    private final DocAttributeSet docAttributes;

    private Attributes(Builder builder) {
        Objects.requireNonNull(builder.printAttributes);
        Objects.requireNonNull(builder.docAttributes);
        // These are views, not copies, so a builder call made after build still changes what this
        // Attributes returns.
        this.printAttributes = AttributeSetUtilities.unmodifiableView(builder.printAttributes);
        this.docAttributes = AttributeSetUtilities.unmodifiableView(builder.docAttributes);
    }

    public PrintRequestAttributeSet getPrintAttributes() {
        return printAttributes;
    }

    public DocAttributeSet getDocumentAttributes() {
        return docAttributes;
    }

    public static Builder builder(String id) {
        return new Builder(id);
    }

    public static Attributes fromRequest(String id, PrintJobRequest request) {
        var settings = request.settings;
        // The name is cut to 100 characters but the id is kept whole; for example, name "Invoice"
        // and id "abc" give "Invoice|abc".
        var jobName = String.format("%s|%s", truncateString(request.name, 100), id);
        return new Builder(jobName)
                .userName(request.username)
                .copies(settings.numberOfCopies)
                .paperFormat(settings.paperFormat)
                .duplex(settings.duplex)
                .color(settings.color)
                .build();
    }

    private static String truncateString(String s, int maxLength) {
        if (s.length() <= maxLength) {
            return s;
        } else {
            return s.substring(0, maxLength);
        }
    }

    public static final class Builder {
        private final PrintRequestAttributeSet printAttributes;
        private final DocAttributeSet docAttributes;

        public Builder(String jobName) {
            // The job name is fixed at construction, so every built set carries one.
            this.printAttributes = new HashPrintRequestAttributeSet(new JobName(jobName, Locale.getDefault()));
            this.docAttributes = new HashDocAttributeSet();
        }

        public Builder userName(String userName) {
            // A null user name fails fast with NullPointerException instead of producing an
            // attribute without a value.
            Objects.requireNonNull(userName);
            this.printAttributes.add(new RequestingUserName(userName, Locale.getDefault()));
            return this;
        }

        public Builder copies(int copies) {
            // The javax.print Copies constructor rejects values below 1 with
            // IllegalArgumentException.
            this.printAttributes.add(new Copies(copies));
            return this;
        }

        public Builder paperFormat(PaperFormat paperFormat) {
            Objects.requireNonNull(paperFormat);
            var mediaSize = paperFormat.toIppMediaSize();
            // Dimensions are taken in millimetres and matched against the standard sizes. The
            // document carries the nearest standard media name that findMedia returns, not the
            // exact size.
            var width = mediaSize.getWidth(MediaSize.Scale.MILLI_METRES);
            var height = mediaSize.getHeight(MediaSize.Scale.MILLI_METRES);
            this.docAttributes.add(javax.print.attribute.standard.MediaSize.findMedia(width, height, javax.print.attribute.standard.MediaSize.MM));
            return this;
        }

        public Builder duplex(Duplex duplex) {
            // The switch covers all three duplex values without a default; a null duplex throws
            // NullPointerException.
            var attribute = switch (duplex) {
                case DUPLEX_NONE -> Sides.ONE_SIDED;
                case DUPLEX_LONG_EDGE -> Sides.TWO_SIDED_LONG_EDGE;
                case DUPLEX_SHORT_EDGE -> Sides.TWO_SIDED_SHORT_EDGE;
            };
            this.docAttributes.add(attribute);
            return this;
        }

        public Builder color(Color color) {
            // A null color leaves chromaticity unset. Any value other than STANDARD_MONOCHROME
            // maps to COLOR.
            if (color != null) {
                this.docAttributes.add(color == Color.STANDARD_MONOCHROME ? Chromaticity.MONOCHROME : Chromaticity.COLOR);
            }

            return this;
        }

        public Attributes build() {
            return new Attributes(this);
        }
    }
}
