/*
 * Stand-in for Yandex Metrica's Revenue and its Receipt (see YandexMetrica). Each prints what it
 * holds.
 */
package com.yandex.metrica;

import java.util.Currency;

public class Revenue {
    /**
     * The library's Revenue exposes these values as public final fields; this stub keeps them in
     * its builder and shows them only through toString.
     */
    private final Builder values;

    private Revenue(Builder values) {
        this.values = values;
    }

    public static Builder newBuilderWithMicros(long priceMicros, Currency currency) {
        return new Builder(priceMicros, currency);
    }

    @Override
    public String toString() {
        return "priceMicros=" + values.priceMicros + " currency=" + values.currency + " productID=" + values.productID
                + " quantity=" + values.quantity + " receipt=" + values.receipt + " payload=" + values.payload;
    }

    public static class Builder {
        private final long priceMicros;
        private final Currency currency;
        private String productID;
        private Integer quantity;
        private Receipt receipt;
        private String payload;

        private Builder(long priceMicros, Currency currency) {
            this.priceMicros = priceMicros;
            this.currency = currency;
        }

        public Builder withProductID(String productID) {
            this.productID = productID;
            return this;
        }

        public Builder withQuantity(Integer quantity) {
            this.quantity = quantity;
            return this;
        }

        public Builder withReceipt(Receipt receipt) {
            this.receipt = receipt;
            return this;
        }

        public Builder withPayload(String payload) {
            this.payload = payload;
            return this;
        }

        public Revenue build() {
            return new Revenue(this);
        }
    }

    public static class Receipt {
        private final String data;
        private final String signature;

        private Receipt(String data, String signature) {
            this.data = data;
            this.signature = signature;
        }

        public static Builder newBuilder() {
            return new Builder();
        }

        @Override
        public String toString() {
            return "{data=" + data + " signature=" + signature + "}";
        }

        public static class Builder {
            private String data;
            private String signature;

            public Builder withData(String data) {
                this.data = data;
                return this;
            }

            public Builder withSignature(String signature) {
                this.signature = signature;
                return this;
            }

            public Receipt build() {
                return new Receipt(data, signature);
            }
        }
    }
}
