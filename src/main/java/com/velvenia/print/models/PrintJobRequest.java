/*
 * Describes a job to submit: a name, a username, the media to print and a nested settings object,
 * each assembled through its own builder. Both build() methods copy the builder's current values
 * into public final fields, so changing a builder afterwards leaves requests that were already
 * built unchanged. No field is validated, and anything that is not set stays null or zero.
 */
package com.velvenia.print.models;

import com.velvenia.print.PaperFormat;

public class PrintJobRequest {
	/**
	 * Only reachable through Builder.build(), so every instance comes from builder().
	 */
	private PrintJobRequest(Builder builder) {
		this.name = builder.name;
		this.settings = builder.settings;
        this.username = builder.username;
        this.media = builder.media;
	}

	public static final class Builder {
		private Builder() {}

		public Builder withName(String name) {
			this.name = name;
			return this;
		}

		public Builder withSettings(Settings settings) {
			this.settings = settings;
			return this;
		}

		public Builder withMedia(Media media) {
			this.media = media;
			return this;
		}

        public Builder withUsername(String username) {
            this.username = username;
            return this;
        }

		/**
		 * The builder can be reused; each call makes an independent request from the values set so
		 * far.
		 */
		public PrintJobRequest build() {
			return new PrintJobRequest(this);
		}
		
		private String name;
		private Settings settings;
		private Media media;
        private String username;
	}

	public static Builder builder() {
		return new Builder();
	}

	/**
	 * Print options for one request; callers read them directly from the public final fields.
	 */
	public static class Settings {
		private Settings(Builder builder) {
			this.numberOfCopies = builder.numberOfCopies;
			this.paperFormat = builder.paperFormat;
			this.duplex = builder.duplex;
			this.color = builder.color;
			this.totalPages = builder.totalPages;
            this.margins = builder.margins;
            this.scaling = builder.scaling;
		}

		public static final class Builder {
			public Builder withCopies(int numberOfCopies) {
				this.numberOfCopies = numberOfCopies;
				return this;
			}

			public Builder withPaperFormat(PaperFormat paperFormat) {
				this.paperFormat = paperFormat;
				return this;
			}

			public Builder withDuplex(Duplex duplex) {
				this.duplex = duplex;
				return this;
			}

			public Builder withColor(Color color) {
				this.color = color;
				return this;
			}

			public Builder withTotalPages(int totalPages) {
				this.totalPages = totalPages;
				return this;
			}

            public Builder withMargins(Margins margins) {
                this.margins = margins;
                return this;
            }

			public Builder withScaling(Scaling scaling) {
				this.scaling = scaling;
				return this;
			}
			
			public Settings build() {
				return new Settings(this);
			}
			
			/**
			 * One copy and no duplex are the only defaults; paperFormat, color, margins and
			 * scaling stay null, and totalPages stays 0, unless they are set.
			 */
			private int numberOfCopies = 1;
			private PaperFormat paperFormat;
			private Duplex duplex = Duplex.DUPLEX_NONE;
			private Color color;
			private int totalPages;
            private Margins margins;
            private Scaling scaling;
		}
		
		public static Builder builder() {
			return new Builder();
		}
		
		public final int numberOfCopies;
		public final PaperFormat paperFormat;
		public final Duplex duplex;
		public final Color color;
		public final int totalPages;
        public final Margins margins;
        public final Scaling scaling;
	}

    public final Settings settings;
	public final String name;
	public final Media media;
    public final String username;
}
