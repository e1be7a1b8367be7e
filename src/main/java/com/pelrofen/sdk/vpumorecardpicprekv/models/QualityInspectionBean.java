/*
 * Models an image quality inspection result: a list of risk type names plus per-check details for
 * blur, integrity, light spot and style, together with crop style and crop integrity strings. The
 * four check classes add nothing to CheckBean. Each one carries a result string and a confidence
 * string and differs from the others only in type.
 */
package com.pelrofen.sdk.vpumorecardpicprekv.models;

import java.util.List;

/**
 * 图像质量检测结果：风险类型与各项风险明细
 */
public class QualityInspectionBean {
    private DetectRiskBean detect_risk;
    private String crop_image_style;
    /**
     * The only top-level field with a setter, so it alone can be replaced after the object is
     * built.
     */
    private String crop_image_integrity;

    public DetectRiskBean getDetect_risk() {
        return detect_risk;
    }

    public String getCrop_image_style() {
        return crop_image_style;
    }

    public String getCrop_image_integrity() {
        return crop_image_integrity;
    }

    public void setCrop_image_integrity(String crop_image_integrity) {
        this.crop_image_integrity = crop_image_integrity;
    }

    public static class DetectRiskBean {
        /**
         * Names of the risks found, kept apart from the per-check details below.
         */
        private List<String> risk_type;
        private RiskDetailsBean risk_details;

        public List<String> getRisk_type() {
            return risk_type;
        }

        public RiskDetailsBean getRisk_details() {
            return risk_details;
        }

        /**
         * One entry per check; a check that was not reported stays null.
         */
        public static class RiskDetailsBean {
            private BlurryBean blurry;
            private IntegrityBean integrity;
            private LightSpotBean light_spot;
            private StyleBean style;

            public BlurryBean getBlurry() {
                return blurry;
            }

            public IntegrityBean getIntegrity() {
                return integrity;
            }

            public LightSpotBean getLight_spot() {
                return light_spot;
            }

            public StyleBean getStyle() {
                return style;
            }

            /** The result of one check and its confidence. */
            public static class CheckBean {
                /**
                 * Both values are strings, so a numeric confidence has to be parsed by whoever
                 * reads it.
                 */
                private String result;
                private String confidence;

                public String getResult() {
                    return result;
                }

                /**
                 * result can be overwritten, but confidence has no setter.
                 */
                public void setResult(String result) {
                    this.result = result;
                }

                public String getConfidence() {
                    return confidence;
                }
            }

            /**
             * Empty subclasses give each check its own type while sharing CheckBean's fields.
             */
            public static class BlurryBean extends CheckBean {
            }

            public static class IntegrityBean extends CheckBean {
            }

            public static class LightSpotBean extends CheckBean {
            }

            public static class StyleBean extends CheckBean {
            }
        }
    }
}
