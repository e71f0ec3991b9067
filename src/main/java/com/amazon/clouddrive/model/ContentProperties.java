/*
 * A mutable bean of nine content fields whose equality is defined by ordering. compareTo walks the
 * fields in declaration order and returns the first non-zero result, and equals returns true only
 * when compareTo gives 0. hashCode adds up the same nine fields' hashes. Node calls this compareTo
 * and hashCode for its own contentProperties field, so changes here also change how nodes compare
 * and hash.
 */
package com.amazon.clouddrive.model;

/**
 * Implements Comparable only against its own type, which lets Node's generic compare step call
 * compareTo on it directly.
 */
public class ContentProperties implements Comparable<ContentProperties> {
    
	private String contentType;

	private String extension;

	private String md5;

	private Document document;

	private Video video;

	private String contentDate;

	private Long size;

	private Long version;

	private Image image;

	public String getContentType() {
		return contentType;
	}

	public void setContentType(String contentType) {
		this.contentType = contentType;
	}

	public String getExtension() {
		return extension;
	}

	public void setExtension(String extension) {
		this.extension = extension;
	}

	public String getMd5() {
		return md5;
	}

	public void setMd5(String md5) {
		this.md5 = md5;
	}

	public Document getDocument() {
		return document;
	}

	public void setDocument(Document document) {
		this.document = document;
	}

	public Video getVideo() {
		return video;
	}

	public void setVideo(Video video) {
		this.video = video;
	}

	public String getContentDate() {
		return contentDate;
	}

	public void setContentDate(String contentDate) {
		this.contentDate = contentDate;
	}

	public Long getSize() {
		return size;
	}

	public void setSize(Long size) {
		this.size = size;
	}

	public Long getVersion() {
		return version;
	}

	public void setVersion(Long version) {
		this.version = version;
	}

	public Image getImage() {
		return image;
	}

	public void setImage(Image image) {
		this.image = image;
	}

    @Override
    public int hashCode() {
        // Starting from 1 plus the contentType hash means an instance with all nine fields null
        // hashes to 1; the running int sum wraps silently on overflow.
        int hash = (getContentType() == null ? 0 : getContentType().hashCode()) + 1;
        hash += (getExtension() == null ? 0 : getExtension().hashCode());
        hash += (getMd5() == null ? 0 : getMd5().hashCode());
        // Delegates to Document.hashCode, which sums title, authors and documentVersion hashes
        // plus 1.
        hash += (getDocument() == null ? 0 : getDocument().hashCode());
        hash += (getVideo() == null ? 0 : getVideo().hashCode());
        hash += (getContentDate() == null ? 0 : getContentDate().hashCode());
        // Long.hashCode XORs the high and low 32-bit halves, so small sizes hash to themselves,
        // for example 5L to 5.
        hash += (getSize() == null ? 0 : getSize().hashCode());
        hash += (getVersion() == null ? 0 : getVersion().hashCode());
        hash += (getImage() == null ? 0 : getImage().hashCode());
        return hash;
    }

    /**
     * The identity check returns early; null or any non-ContentProperties argument fails
     * instanceof and gives false before compareTo is reached.
     */
    public boolean equals(Object other) {
        if (other == this) {
            return true;
        }
        if (!(other instanceof ContentProperties)) {
            return false;
        }
        int compare = this.compareTo((ContentProperties) other);
        return compare == 0;
    }

    /**
     * Every field block follows one pattern. Identical references, including both null, skip the
     * field. A null on this side returns -1 and a null on the other side returns 1. Otherwise the
     * value's own compareTo decides, falling back to equals and then hash order for non-Comparable
     * values.
     */
    public int compareTo(ContentProperties other) {
        int compare;
        // A null argument returns -1 instead of throwing, so in this method a non-null instance
        // ranks before null.
        if (other == null) {
            return -1;
        }
        if (other == this) {
            return 0;
        }

        // Reference inequality is only a shortcut: two distinct but equal strings still enter the
        // block, where String.compareTo returns 0 and the walk moves on to extension.
        if (this.getContentType() != other.getContentType()) {
            if (this.getContentType() == null) {
                return -1;
            } else if (other.getContentType() == null) {
                return 1;
            } else {
                if (this.getContentType() instanceof Comparable) {
                    // Lexicographic by char code: "image/jpeg" and "image/png" first differ at
                    // index 6, giving 'j' - 'p' = -6, which is returned at once without looking at
                    // later fields.
                    compare = ((Comparable) this.getContentType()).compareTo(
                            other.getContentType());
                    if (compare != 0) {
                        return compare;
                    }
                } else if (!this.getContentType().equals(other.getContentType())) {
                    compare = Integer.compare(this.getContentType().hashCode(),
                            other.getContentType().hashCode());
                    if (compare != 0) {
                        return compare;
                    }
                }
            }
        }

        if (this.getExtension() != other.getExtension()) {
            if (this.getExtension() == null) {
                return -1;
            } else if (other.getExtension() == null) {
                return 1;
            } else {
                if (this.getExtension() instanceof Comparable) {
                    compare = ((Comparable) this.getExtension()).compareTo(other.getExtension());
                    if (compare != 0) {
                        return compare;
                    }
                } else if (!this.getExtension().equals(other.getExtension())) {
                    compare = Integer.compare(this.getExtension().hashCode(),
                            other.getExtension().hashCode());
                    if (compare != 0) {
                        return compare;
                    }
                }
            }
        }

        if (this.getMd5() != other.getMd5()) {
            if (this.getMd5() == null) {
                return -1;
            } else if (other.getMd5() == null) {
                return 1;
            } else {
                if (this.getMd5() instanceof Comparable) {
                    compare = ((Comparable) this.getMd5()).compareTo(other.getMd5());
                    if (compare != 0) {
                        return compare;
                    }
                } else if (!this.getMd5().equals(other.getMd5())) {
                    compare = Integer.compare(this.getMd5().hashCode(), other.getMd5().hashCode());
                    if (compare != 0) {
                        return compare;
                    }
                }
            }
        }

        // Document implements Comparable, so unequal documents are ordered by Document.compareTo,
        // which walks title, authors and documentVersion.
        if (this.getDocument() != other.getDocument()) {
            if (this.getDocument() == null) {
                return -1;
            } else if (other.getDocument() == null) {
                return 1;
            } else {
                if (this.getDocument() instanceof Comparable) {
                    compare = ((Comparable) this.getDocument()).compareTo(other.getDocument());
                    if (compare != 0) {
                        return compare;
                    }
                } else if (!this.getDocument().equals(other.getDocument())) {
                    compare = Integer.compare(this.getDocument().hashCode(),
                            other.getDocument().hashCode());
                    if (compare != 0) {
                        return compare;
                    }
                }
            }
        }

        // Ordering comes from the video value itself: its compareTo if it is Comparable, otherwise
        // equals and then hashCode.
        if (this.getVideo() != other.getVideo()) {
            if (this.getVideo() == null) {
                return -1;
            } else if (other.getVideo() == null) {
                return 1;
            } else {
                if (this.getVideo() instanceof Comparable) {
                    compare = ((Comparable) this.getVideo()).compareTo(other.getVideo());
                    if (compare != 0) {
                        return compare;
                    }
                } else if (!this.getVideo().equals(other.getVideo())) {
                    compare = Integer.compare(this.getVideo().hashCode(), other.getVideo().hashCode());
                    if (compare != 0) {
                        return compare;
                    }
                }
            }
        }

        // contentDate is text, so it is ordered character by character, not as a parsed time; two
        // values for the same moment written in different formats compare unequal.
        if (this.getContentDate() != other.getContentDate()) {
            if (this.getContentDate() == null) {
                return -1;
            } else if (other.getContentDate() == null) {
                return 1;
            } else {
                if (this.getContentDate() instanceof Comparable) {
                    compare = ((Comparable) this.getContentDate()).compareTo(other
                            .getContentDate());
                    if (compare != 0) {
                        return compare;
                    }
                } else if (!this.getContentDate().equals(other.getContentDate())) {
                    compare = Integer.compare(this.getContentDate().hashCode(),
                            other.getContentDate().hashCode());
                    if (compare != 0) {
                        return compare;
                    }
                }
            }
        }

        // Long.compareTo orders numerically and returns only -1, 0 or 1; for example sizes 10 and
        // 20 give -1.
        if (this.getSize() != other.getSize()) {
            if (this.getSize() == null) {
                return -1;
            } else if (other.getSize() == null) {
                return 1;
            } else {
                if (this.getSize() instanceof Comparable) {
                    compare = ((Comparable) this.getSize()).compareTo(other.getSize());
                    if (compare != 0) {
                        return compare;
                    }
                } else if (!this.getSize().equals(other.getSize())) {
                    compare = Integer.compare(this.getSize().hashCode(), other.getSize().hashCode());
                    if (compare != 0) {
                        return compare;
                    }
                }
            }
        }

        // The != here compares boxed Long references, so two separately boxed equal versions still
        // enter the block and then compare as 0.
        if (this.getVersion() != other.getVersion()) {
            if (this.getVersion() == null) {
                return -1;
            } else if (other.getVersion() == null) {
                return 1;
            } else {
                if (this.getVersion() instanceof Comparable) {
                    compare = ((Comparable) this.getVersion()).compareTo(other.getVersion());
                    if (compare != 0) {
                        return compare;
                    }
                } else if (!this.getVersion().equals(other.getVersion())) {
                    compare = Integer.compare(this.getVersion().hashCode(), other.getVersion().hashCode());
                    if (compare != 0) {
                        return compare;
                    }
                }
            }
        }

        // Image is compared last, by the same rule as video; once every earlier field matches,
        // only a difference here can prevent a 0 result.
        if (this.getImage() != other.getImage()) {
            if (this.getImage() == null) {
                return -1;
            } else if (other.getImage() == null) {
                return 1;
            } else {
                if (this.getImage() instanceof Comparable) {
                    compare = ((Comparable) this.getImage()).compareTo(other.getImage());
                    if (compare != 0) {
                        return compare;
                    }
                } else if (!this.getImage().equals(other.getImage())) {
                    compare = Integer.compare(this.getImage().hashCode(), other.getImage().hashCode());
                    if (compare != 0) {
                        return compare;
                    }
                }
            }
        }

        // Reached only when all nine fields matched, the one case in which equals returns true for
        // distinct instances.
        return 0;

    }
}
