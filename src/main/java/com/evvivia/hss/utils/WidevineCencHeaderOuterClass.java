/*
 * Holds the protocol-buffer-lite message WidevineCencHeader and converts it to and from the
 * protobuf wire format. Its fields are an algorithm enum, a repeated list of key-id byte strings,
 * provider, content id, track type and policy fields, and a crypto period index. Message instances
 * are read through the WidevineCencHeaderOrBuilder getters, while the nested Builder changes its
 * own copy through copyOnWrite and then calls the message's private setters. Parsing starts in the
 * static parseFrom overloads, which pass DEFAULT_INSTANCE to the library; the library then calls
 * dynamicMethod, whose MERGE_FROM_STREAM case decodes each tag. Serialization runs through writeTo
 * and getSerializedSize, which both check the same presence bits in bitField0_.
 */
package com.evvivia.hss.utils;

/**
 * Container only: the private constructor keeps it from being instantiated, and all behavior lives
 * in the nested types.
 */
public final class WidevineCencHeaderOuterClass {
    private WidevineCencHeaderOuterClass() {}
    /**
     * The message declares no extensions, so nothing is added to the given registry.
     */
    public static void registerAllExtensions(
            com.google.protobuf.ExtensionRegistryLite registry) {
    }

    /**
     * Read-only view shared by the message and its Builder, so code that only reads fields can
     * accept either one. Each hasX method reports whether an optional field was set or parsed; key
     * ids are repeated and so have no has method.
     */
    public interface WidevineCencHeaderOrBuilder
            extends com.google.protobuf.MessageLiteOrBuilder {

        boolean hasAlgorithm();

        com.evvivia.hss.utils.WidevineCencHeaderOuterClass.WidevineCencHeader.Algorithm getAlgorithm();

        java.util.List<com.google.protobuf.ByteString> getKeyIdList();

        int getKeyIdCount();

        com.google.protobuf.ByteString getKeyId(int index);

        boolean hasProvider();

        /**
         * Provider, track type and policy each offer a String form and a UTF-8 ByteString form of
         * the same value.
         */
        String getProvider();

        com.google.protobuf.ByteString getProviderBytes();

        boolean hasContentId();

        com.google.protobuf.ByteString getContentId();

        boolean hasTrackType();

        String getTrackType();

        com.google.protobuf.ByteString getTrackTypeBytes();

        boolean hasPolicy();

        String getPolicy();

        com.google.protobuf.ByteString getPolicyBytes();

        boolean hasCryptoPeriodIndex();

        int getCryptoPeriodIndex();
    }

    /**
     * Message class whose setters are private and reached only through Builder, which applies them
     * to its own copy, so a message already returned is not changed by later builder calls.
     */
    public static final class WidevineCencHeader extends
            com.google.protobuf.GeneratedMessageLite<
                    WidevineCencHeader, WidevineCencHeader.Builder> implements
            WidevineCencHeaderOrBuilder {
        /**
         * Sets every reference field to its protobuf default so getters never return null: an
         * empty immutable key-id list, empty strings, and ByteString.EMPTY for the content id; the
         * int fields start at zero.
         */
        private WidevineCencHeader() {
            keyId_ = emptyProtobufList();
            provider_ = "";
            contentId_ = com.google.protobuf.ByteString.EMPTY;
            trackType_ = "";
            policy_ = "";
        }

        /**
         * Wire values of the algorithm field. forNumber maps a number back to a constant and gives
         * null for any other number, which the parser and getAlgorithm use to detect numbers this
         * enum does not know.
         */
        public enum Algorithm
                implements com.google.protobuf.Internal.EnumLite {
            UNENCRYPTED(0),
            AESCTR(1),
            ;

            public static final int UNENCRYPTED_VALUE = 0;
            public static final int AESCTR_VALUE = 1;


            public final int getNumber() {
                return value;
            }

            /**
             * Older alias kept for callers; it behaves exactly like forNumber.
             */
            @Deprecated
            public static Algorithm valueOf(int value) {
                return forNumber(value);
            }

            public static Algorithm forNumber(int value) {
                switch (value) {
                    case 0: return UNENCRYPTED;
                    case 1: return AESCTR;
                    default: return null;
                }
            }

            /**
             * Value map handed to the protobuf library, which uses it to look up constants by
             * their wire number.
             */
            public static com.google.protobuf.Internal.EnumLiteMap<Algorithm>
            internalGetValueMap() {
                return internalValueMap;
            }
            private static final com.google.protobuf.Internal.EnumLiteMap<
                    Algorithm> internalValueMap =
                    new com.google.protobuf.Internal.EnumLiteMap<Algorithm>() {
                        public Algorithm findValueByNumber(int number) {
                            return Algorithm.forNumber(number);
                        }
                    };

            private final int value;

            private Algorithm(int value) {
                this.value = value;
            }
        }

        /**
         * Presence bits for the optional fields: 0x01 algorithm, 0x02 provider, 0x04 content id,
         * 0x08 track type, 0x10 policy, 0x20 crypto period index. The repeated key-id field has no
         * bit; it counts as present only when its list is non-empty.
         */
        private int bitField0_;
        public static final int ALGORITHM_FIELD_NUMBER = 1;
        /**
         * Stored as the raw wire number rather than the enum constant; the setter and the parser
         * only store numbers that forNumber recognizes.
         */
        private int algorithm_;

        public final boolean hasAlgorithm() {
            return ((bitField0_ & 0x00000001) == 0x00000001);
        }

        /**
         * If the stored number is not a known constant, UNENCRYPTED (0) is returned instead of
         * null. An unset field also reads as UNENCRYPTED because algorithm_ starts at 0, so use
         * hasAlgorithm to tell the two cases apart.
         */
        public final Algorithm getAlgorithm() {
            Algorithm result = Algorithm.forNumber(algorithm_);
            return result == null ? Algorithm.UNENCRYPTED : result;
        }

        /**
         * Null is rejected before any state changes, so a failed call leaves both the presence bit
         * and the value as they were.
         */
        private void setAlgorithm(Algorithm value) {
            if (value == null) {
                throw new NullPointerException();
            }
            bitField0_ |= 0x00000001;
            algorithm_ = value.getNumber();
        }

        /**
         * Drops the presence bit and resets the value to 0, the UNENCRYPTED number, so writeTo
         * omits field 1.
         */
        private void clearAlgorithm() {
            bitField0_ = (bitField0_ & ~0x00000001);
            algorithm_ = 0;
        }

        public static final int KEY_ID_FIELD_NUMBER = 2;
        /**
         * Starts as the shared empty list and may be an immutable list; the add and set paths
         * check mutability before writing.
         */
        private com.google.protobuf.Internal.ProtobufList<com.google.protobuf.ByteString> keyId_;

        /**
         * Returns the internal list itself, not a copy; the Builder wraps it in an unmodifiable
         * view before handing it out.
         */
        public final java.util.List<com.google.protobuf.ByteString> getKeyIdList() {
            return keyId_;
        }

        public final int getKeyIdCount() {
            return keyId_.size();
        }

        /**
         * The index goes straight to the list, so an index out of range throws from the list's
         * get.
         */
        public final com.google.protobuf.ByteString getKeyId(int index) {
            return (com.google.protobuf.ByteString)keyId_.get(index);
        }

        /**
         * Replaces an immutable list, such as the empty default or one frozen by MAKE_IMMUTABLE,
         * with a mutable copy holding the same elements, so adds and sets never alter a list
         * another instance may share.
         */
        private void ensureKeyIdIsMutable() {
            if (!((com.google.protobuf.Internal.ProtobufList<com.google.protobuf.ByteString>) keyId_).isModifiable()) {
                keyId_ =
                        com.google.protobuf.GeneratedMessageLite.mutableCopy(keyId_);
            }
        }

        /**
         * Replaces an existing entry; the index must already be in range, since set does not grow
         * the list.
         */
        private void setKeyId(
                int index, com.google.protobuf.ByteString value) {
            if (value == null) {
                throw new NullPointerException();
            }
            ensureKeyIdIsMutable();
            keyId_.set(index, value);
        }

        private void addKeyId(com.google.protobuf.ByteString value) {
            if (value == null) {
                throw new NullPointerException();
            }
            ensureKeyIdIsMutable();
            keyId_.add(value);
        }

        /**
         * Appends each element of values in iteration order; checking individual elements for null
         * is left to the library's addAll.
         */
        private void addAllKeyId(
                java.lang.Iterable<? extends com.google.protobuf.ByteString> values) {
            ensureKeyIdIsMutable();
            com.google.protobuf.AbstractMessageLite.addAll(values, keyId_);
        }

        /**
         * Points back at the shared empty list instead of clearing in place, so a list still
         * referenced elsewhere is left intact; no presence bit is involved.
         */
        private void clearKeyId() {
            keyId_ = emptyProtobufList();
        }


        public static final int PROVIDER_FIELD_NUMBER = 3;
        private String provider_;

        public final boolean hasProvider() {
            return ((bitField0_ & 0x00000002) == 0x00000002);
        }

        public final String getProvider() {
            return provider_;
        }

        /**
         * Encodes the stored String to UTF-8 on every call, so each call builds a new ByteString
         * at a cost proportional to the string length.
         */
        public final com.google.protobuf.ByteString
        getProviderBytes() {
            return com.google.protobuf.ByteString.copyFromUtf8(provider_);
        }

        private void setProvider(
                String value) {
            if (value == null) {
                throw new NullPointerException();
            }
            bitField0_ |= 0x00000002;
            provider_ = value;
        }

        /**
         * Resets to the default instance's value, the empty string, and drops the presence bit so
         * writeTo skips field 3.
         */
        private void clearProvider() {
            bitField0_ = (bitField0_ & ~0x00000002);
            provider_ = getDefaultInstance().getProvider();
        }

        /**
         * Decodes the bytes as UTF-8 and keeps only the resulting String, not the ByteString
         * itself.
         */
        private void setProviderBytes(
                com.google.protobuf.ByteString value) {
            if (value == null) {
                throw new NullPointerException();
            }
            bitField0_ |= 0x00000002;
            provider_ = value.toStringUtf8();
        }

        public static final int CONTENT_ID_FIELD_NUMBER = 4;
        /**
         * Unlike the three string fields, kept as raw bytes with no text decoding.
         */
        private com.google.protobuf.ByteString contentId_;

        public final boolean hasContentId() {
            return ((bitField0_ & 0x00000004) == 0x00000004);
        }

        public final com.google.protobuf.ByteString getContentId() {
            return contentId_;
        }

        private void setContentId(com.google.protobuf.ByteString value) {
            if (value == null) {
                throw new NullPointerException();
            }
            bitField0_ |= 0x00000004;
            contentId_ = value;
        }

        private void clearContentId() {
            bitField0_ = (bitField0_ & ~0x00000004);
            contentId_ = getDefaultInstance().getContentId();
        }

        public static final int TRACK_TYPE_FIELD_NUMBER = 5;
        private String trackType_;

        public final boolean hasTrackType() {
            return ((bitField0_ & 0x00000008) == 0x00000008);
        }

        public final String getTrackType() {
            return trackType_;
        }

        public final com.google.protobuf.ByteString
        getTrackTypeBytes() {
            return com.google.protobuf.ByteString.copyFromUtf8(trackType_);
        }

        private void setTrackType(
                String value) {
            if (value == null) {
                throw new NullPointerException();
            }
            bitField0_ |= 0x00000008;
            trackType_ = value;
        }

        private void clearTrackType() {
            bitField0_ = (bitField0_ & ~0x00000008);
            trackType_ = getDefaultInstance().getTrackType();
        }

        private void setTrackTypeBytes(
                com.google.protobuf.ByteString value) {
            if (value == null) {
                throw new NullPointerException();
            }
            bitField0_ |= 0x00000008;
            trackType_ = value.toStringUtf8();
        }

        public static final int POLICY_FIELD_NUMBER = 6;
        private String policy_;

        public final boolean hasPolicy() {
            return ((bitField0_ & 0x00000010) == 0x00000010);
        }

        public final String getPolicy() {
            return policy_;
        }

        public final com.google.protobuf.ByteString
        getPolicyBytes() {
            return com.google.protobuf.ByteString.copyFromUtf8(policy_);
        }

        private void setPolicy(
                String value) {
            if (value == null) {
                throw new NullPointerException();
            }
            bitField0_ |= 0x00000010;
            policy_ = value;
        }

        private void clearPolicy() {
            bitField0_ = (bitField0_ & ~0x00000010);
            policy_ = getDefaultInstance().getPolicy();
        }

        private void setPolicyBytes(
                com.google.protobuf.ByteString value) {
            if (value == null) {
                throw new NullPointerException();
            }
            bitField0_ |= 0x00000010;
            policy_ = value.toStringUtf8();
        }

        public static final int CRYPTO_PERIOD_INDEX_FIELD_NUMBER = 7;
        /**
         * Read from the wire with readUInt32 into a signed Java int, so values above 2147483647
         * come back negative; for example 4294967295 reads as -1.
         */
        private int cryptoPeriodIndex_;

        public final boolean hasCryptoPeriodIndex() {
            return ((bitField0_ & 0x00000020) == 0x00000020);
        }

        public final int getCryptoPeriodIndex() {
            return cryptoPeriodIndex_;
        }

        /**
         * Any int is accepted, including 0 and negatives; setting 0 still marks the field present,
         * so it is written even though it equals the default.
         */
        private void setCryptoPeriodIndex(int value) {
            bitField0_ |= 0x00000020;
            cryptoPeriodIndex_ = value;
        }

        private void clearCryptoPeriodIndex() {
            bitField0_ = (bitField0_ & ~0x00000020);
            cryptoPeriodIndex_ = 0;
        }

        /**
         * Writes only fields whose presence bit is set, in ascending field-number order, then
         * appends the unknown fields captured during parsing, such as Algorithm numbers the enum
         * did not recognize. Each key id becomes its own field-2 record, in list order.
         */
        public final void writeTo(com.google.protobuf.CodedOutputStream output)
                throws java.io.IOException {
            if (((bitField0_ & 0x00000001) == 0x00000001)) {
                output.writeEnum(1, algorithm_);
            }
            for (int i = 0; i < keyId_.size(); i++) {
                output.writeBytes(2, (com.google.protobuf.ByteString) keyId_.get(i));
            }
            if (((bitField0_ & 0x00000002) == 0x00000002)) {
                output.writeString(3, getProvider());
            }
            if (((bitField0_ & 0x00000004) == 0x00000004)) {
                output.writeBytes(4, contentId_);
            }
            if (((bitField0_ & 0x00000008) == 0x00000008)) {
                output.writeString(5, getTrackType());
            }
            if (((bitField0_ & 0x00000010) == 0x00000010)) {
                output.writeString(6, getPolicy());
            }
            if (((bitField0_ & 0x00000020) == 0x00000020)) {
                output.writeUInt32(7, cryptoPeriodIndex_);
            }
            unknownFields.writeTo(output);
        }

        /**
         * Computes the encoded length once and caches it in memoizedSerializedSize; -1 means
         * nothing is cached yet.
         */
        public final int getSerializedSize() {
            int size = memoizedSerializedSize;
            if (size != -1) return size;

            size = 0;
            if (((bitField0_ & 0x00000001) == 0x00000001)) {
                size += com.google.protobuf.CodedOutputStream
                        .computeEnumSize(1, algorithm_);
            }
            {
                // Each key id costs its length prefix plus its bytes, plus one tag byte, because
                // tag 18 fits in a single byte. Example: two 16-byte ids give dataSize 2 × (1 +
                // 16) = 34, then 2 tag bytes are added, for 36.
                int dataSize = 0;
                for (int i = 0; i < keyId_.size(); i++) {
                    dataSize += com.google.protobuf.CodedOutputStream
                            .computeBytesSizeNoTag((com.google.protobuf.ByteString) keyId_.get(i));
                }
                size += dataSize;
                size += 1 * getKeyIdList().size();
            }
            if (((bitField0_ & 0x00000002) == 0x00000002)) {
                size += com.google.protobuf.CodedOutputStream
                        .computeStringSize(3, getProvider());
            }
            if (((bitField0_ & 0x00000004) == 0x00000004)) {
                size += com.google.protobuf.CodedOutputStream
                        .computeBytesSize(4, contentId_);
            }
            if (((bitField0_ & 0x00000008) == 0x00000008)) {
                size += com.google.protobuf.CodedOutputStream
                        .computeStringSize(5, getTrackType());
            }
            if (((bitField0_ & 0x00000010) == 0x00000010)) {
                size += com.google.protobuf.CodedOutputStream
                        .computeStringSize(6, getPolicy());
            }
            if (((bitField0_ & 0x00000020) == 0x00000020)) {
                size += com.google.protobuf.CodedOutputStream
                        .computeUInt32Size(7, cryptoPeriodIndex_);
            }
            // Unknown fields kept from parsing are counted so the total matches what writeTo
            // emits.
            size += unknownFields.getSerializedSize();
            // Later calls return this cached value without recomputing it.
            memoizedSerializedSize = size;
            return size;
        }

        /**
         * Every parse overload passes DEFAULT_INSTANCE to the library as the prototype; the
         * library creates a new instance and fills it through dynamicMethod's MERGE_FROM_STREAM
         * case. Malformed input surfaces as InvalidProtocolBufferException or IOException.
         */
        public static com.evvivia.hss.utils.WidevineCencHeaderOuterClass.WidevineCencHeader parseFrom(
                com.google.protobuf.ByteString data)
                throws com.google.protobuf.InvalidProtocolBufferException {
            return com.google.protobuf.GeneratedMessageLite.parseFrom(
                    DEFAULT_INSTANCE, data);
        }
        public static com.evvivia.hss.utils.WidevineCencHeaderOuterClass.WidevineCencHeader parseFrom(
                com.google.protobuf.ByteString data,
                com.google.protobuf.ExtensionRegistryLite extensionRegistry)
                throws com.google.protobuf.InvalidProtocolBufferException {
            return com.google.protobuf.GeneratedMessageLite.parseFrom(
                    DEFAULT_INSTANCE, data, extensionRegistry);
        }
        public static com.evvivia.hss.utils.WidevineCencHeaderOuterClass.WidevineCencHeader parseFrom(byte[] data)
                throws com.google.protobuf.InvalidProtocolBufferException {
            return com.google.protobuf.GeneratedMessageLite.parseFrom(
                    DEFAULT_INSTANCE, data);
        }
        public static com.evvivia.hss.utils.WidevineCencHeaderOuterClass.WidevineCencHeader parseFrom(
                byte[] data,
                com.google.protobuf.ExtensionRegistryLite extensionRegistry)
                throws com.google.protobuf.InvalidProtocolBufferException {
            return com.google.protobuf.GeneratedMessageLite.parseFrom(
                    DEFAULT_INSTANCE, data, extensionRegistry);
        }
        public static com.evvivia.hss.utils.WidevineCencHeaderOuterClass.WidevineCencHeader parseFrom(java.io.InputStream input)
                throws java.io.IOException {
            return com.google.protobuf.GeneratedMessageLite.parseFrom(
                    DEFAULT_INSTANCE, input);
        }
        public static com.evvivia.hss.utils.WidevineCencHeaderOuterClass.WidevineCencHeader parseFrom(
                java.io.InputStream input,
                com.google.protobuf.ExtensionRegistryLite extensionRegistry)
                throws java.io.IOException {
            return com.google.protobuf.GeneratedMessageLite.parseFrom(
                    DEFAULT_INSTANCE, input, extensionRegistry);
        }
        /**
         * The delimited forms expect a varint length before the message bytes, so several messages
         * can be read one after another from one stream.
         */
        public static com.evvivia.hss.utils.WidevineCencHeaderOuterClass.WidevineCencHeader parseDelimitedFrom(java.io.InputStream input)
                throws java.io.IOException {
            return parseDelimitedFrom(DEFAULT_INSTANCE, input);
        }
        public static com.evvivia.hss.utils.WidevineCencHeaderOuterClass.WidevineCencHeader parseDelimitedFrom(
                java.io.InputStream input,
                com.google.protobuf.ExtensionRegistryLite extensionRegistry)
                throws java.io.IOException {
            return parseDelimitedFrom(DEFAULT_INSTANCE, input, extensionRegistry);
        }
        public static com.evvivia.hss.utils.WidevineCencHeaderOuterClass.WidevineCencHeader parseFrom(
                com.google.protobuf.CodedInputStream input)
                throws java.io.IOException {
            return com.google.protobuf.GeneratedMessageLite.parseFrom(
                    DEFAULT_INSTANCE, input);
        }
        public static com.evvivia.hss.utils.WidevineCencHeaderOuterClass.WidevineCencHeader parseFrom(
                com.google.protobuf.CodedInputStream input,
                com.google.protobuf.ExtensionRegistryLite extensionRegistry)
                throws java.io.IOException {
            return com.google.protobuf.GeneratedMessageLite.parseFrom(
                    DEFAULT_INSTANCE, input, extensionRegistry);
        }

        /**
         * Builders start from the default instance; the first mutation copies it, so the shared
         * default is never modified.
         */
        public static Builder newBuilder() {
            return (Builder) DEFAULT_INSTANCE.toBuilder();
        }
        /**
         * Seeds a new builder with the prototype's fields by merging them over the defaults.
         */
        public static Builder newBuilder(com.evvivia.hss.utils.WidevineCencHeaderOuterClass.WidevineCencHeader prototype) {
            return (Builder) DEFAULT_INSTANCE.toBuilder().mergeFrom(prototype);
        }

        /**
         * Each setter calls copyOnWrite before changing instance, so a message already returned
         * from this builder keeps its values; getters read instance directly.
         */
        public static final class Builder extends
                com.google.protobuf.GeneratedMessageLite.Builder<
                        com.evvivia.hss.utils.WidevineCencHeaderOuterClass.WidevineCencHeader, Builder>
                implements
                com.evvivia.hss.utils.WidevineCencHeaderOuterClass.WidevineCencHeaderOrBuilder {
            /**
             * The super constructor receives the default instance as the starting state.
             */
            private Builder() {
                super(DEFAULT_INSTANCE);
            }


            public final boolean hasAlgorithm() {
                return instance.hasAlgorithm();
            }

            public final Algorithm getAlgorithm() {
                return instance.getAlgorithm();
            }
            /**
             * copyOnWrite runs before the null check in the message setter, so a null argument
             * still throws NullPointerException, but only after the copy is made.
             */
            public final Builder setAlgorithm(Algorithm value) {
                copyOnWrite();
                instance.setAlgorithm(value);
                return this;
            }

            public final Builder clearAlgorithm() {
                copyOnWrite();
                instance.clearAlgorithm();
                return this;
            }

            /**
             * Wraps the list read-only so callers cannot add entries without going through
             * copyOnWrite.
             */
            public final java.util.List<com.google.protobuf.ByteString> getKeyIdList() {
                return java.util.Collections.unmodifiableList(
                        instance.getKeyIdList());
            }
            public final int getKeyIdCount() {
                return instance.getKeyIdCount();
            }
            public final com.google.protobuf.ByteString getKeyId(int index) {
                return instance.getKeyId(index);
            }
            public final Builder setKeyId(
                    int index, com.google.protobuf.ByteString value) {
                copyOnWrite();
                instance.setKeyId(index, value);
                return this;
            }
            public final Builder addKeyId(com.google.protobuf.ByteString value) {
                copyOnWrite();
                instance.addKeyId(value);
                return this;
            }
            public final Builder addAllKeyId(
                    java.lang.Iterable<? extends com.google.protobuf.ByteString> values) {
                copyOnWrite();
                instance.addAllKeyId(values);
                return this;
            }
            public final Builder clearKeyId() {
                copyOnWrite();
                instance.clearKeyId();
                return this;
            }


            public final boolean hasProvider() {
                return instance.hasProvider();
            }

            public final String getProvider() {
                return instance.getProvider();
            }
            public final com.google.protobuf.ByteString
            getProviderBytes() {
                return instance.getProviderBytes();
            }
            public final Builder setProvider(
                    String value) {
                copyOnWrite();
                instance.setProvider(value);
                return this;
            }

            public final Builder clearProvider() {
                copyOnWrite();
                instance.clearProvider();
                return this;
            }

            public final Builder setProviderBytes(
                    com.google.protobuf.ByteString value) {
                copyOnWrite();
                instance.setProviderBytes(value);
                return this;
            }

            public final boolean hasContentId() {
                return instance.hasContentId();
            }

            public final com.google.protobuf.ByteString getContentId() {
                return instance.getContentId();
            }
            public final Builder setContentId(com.google.protobuf.ByteString value) {
                copyOnWrite();
                instance.setContentId(value);
                return this;
            }

            public final Builder clearContentId() {
                copyOnWrite();
                instance.clearContentId();
                return this;
            }

            public final boolean hasTrackType() {
                return instance.hasTrackType();
            }

            public final String getTrackType() {
                return instance.getTrackType();
            }
            public final com.google.protobuf.ByteString
            getTrackTypeBytes() {
                return instance.getTrackTypeBytes();
            }
            public final Builder setTrackType(
                    String value) {
                copyOnWrite();
                instance.setTrackType(value);
                return this;
            }

            public final Builder clearTrackType() {
                copyOnWrite();
                instance.clearTrackType();
                return this;
            }

            public final Builder setTrackTypeBytes(
                    com.google.protobuf.ByteString value) {
                copyOnWrite();
                instance.setTrackTypeBytes(value);
                return this;
            }

            public final boolean hasPolicy() {
                return instance.hasPolicy();
            }

            public final String getPolicy() {
                return instance.getPolicy();
            }
            public final com.google.protobuf.ByteString
            getPolicyBytes() {
                return instance.getPolicyBytes();
            }
            public final Builder setPolicy(
                    String value) {
                copyOnWrite();
                instance.setPolicy(value);
                return this;
            }

            public final Builder clearPolicy() {
                copyOnWrite();
                instance.clearPolicy();
                return this;
            }

            public final Builder setPolicyBytes(
                    com.google.protobuf.ByteString value) {
                copyOnWrite();
                instance.setPolicyBytes(value);
                return this;
            }

            public final boolean hasCryptoPeriodIndex() {
                return instance.hasCryptoPeriodIndex();
            }

            public final int getCryptoPeriodIndex() {
                return instance.getCryptoPeriodIndex();
            }
            public final Builder setCryptoPeriodIndex(int value) {
                copyOnWrite();
                instance.setCryptoPeriodIndex(value);
                return this;
            }

            public final Builder clearCryptoPeriodIndex() {
                copyOnWrite();
                instance.clearCryptoPeriodIndex();
                return this;
            }
        }

        /**
         * Single entry point the protobuf library uses for per-message operations: method selects
         * the operation, and arg0 and arg1 carry its inputs. Any value not handled below ends in
         * UnsupportedOperationException.
         */
        @SuppressWarnings("unchecked")
        protected final Object dynamicMethod(
                com.google.protobuf.GeneratedMessageLite.MethodToInvoke method,
                Object arg0, Object arg1) {
            switch (method) {
                case NEW_MUTABLE_INSTANCE:
                    return new com.evvivia.hss.utils.WidevineCencHeaderOuterClass.WidevineCencHeader();
                // Always returns a non-null object, which the library reads as initialized; no
                // field is checked.
                case IS_INITIALIZED: {
                    return DEFAULT_INSTANCE;
                }
                // Freezing touches only the key-id list, because every other field already holds
                // an immutable value or a primitive.
                case MAKE_IMMUTABLE: {
                    keyId_.makeImmutable();
                    return null;
                }
                case NEW_BUILDER: {
                    return new Builder();
                }
                // Combines this message with other field by field through the visitor, which the
                // library uses for merging and comparing. Each call receives both presence flags
                // so the visitor can decide which value wins.
                case VISIT: {
                    Visitor visitor = (Visitor) arg0;
                    com.evvivia.hss.utils.WidevineCencHeaderOuterClass.WidevineCencHeader other = (com.evvivia.hss.utils.WidevineCencHeaderOuterClass.WidevineCencHeader) arg1;
                    algorithm_ = visitor.visitInt(hasAlgorithm(), algorithm_,
                            other.hasAlgorithm(), other.algorithm_);
                    keyId_= visitor.visitList(keyId_, other.keyId_);
                    provider_ = visitor.visitString(hasProvider(), provider_,
                            other.hasProvider(), other.provider_);
                    contentId_ = visitor.visitByteString(hasContentId(), contentId_,
                            other.hasContentId(), other.contentId_);
                    trackType_ = visitor.visitString(hasTrackType(), trackType_,
                            other.hasTrackType(), other.trackType_);
                    policy_ = visitor.visitString(hasPolicy(), policy_,
                            other.hasPolicy(), other.policy_);
                    cryptoPeriodIndex_ = visitor.visitInt(hasCryptoPeriodIndex(), cryptoPeriodIndex_,
                            other.hasCryptoPeriodIndex(), other.cryptoPeriodIndex_);
                    // Presence bits are combined only when merging, so a field set on either side
                    // counts as set afterwards; other visitors leave bitField0_ unchanged.
                    if (visitor == com.google.protobuf.GeneratedMessageLite.MergeFromVisitor
                            .INSTANCE) {
                        bitField0_ |= other.bitField0_;
                    }
                    return this;
                }
                // Reads tags until the input ends. Each tag is the field number shifted left three
                // bits, plus the wire type: field 1 as a varint gives 8, field 2 length-delimited
                // gives 2×8+2 = 18, and so on up to field 7 as a varint at 56.
                case MERGE_FROM_STREAM: {
                    com.google.protobuf.CodedInputStream input =
                            (com.google.protobuf.CodedInputStream) arg0;

                    boolean done = false;
                    while (!done) {
                        try {
                            int tag = input.readTag();
                            switch (tag) {
                                // Tag 0 means the input is exhausted.
                                case 0:
                                    done = true;
                                    break;
                                default: {
                                    // Unrecognized tags are stored as unknown fields; a false
                                    // return, as for an end-group tag, stops the loop.
                                    if (!parseUnknownField(tag, input)) {
                                        done = true;
                                    }
                                    break;
                                }
                                case 8: {
                                    int rawValue = input.readEnum();
                                    // An enum number Algorithm does not know, for example 5, is
                                    // kept as an unknown varint field 1 instead of being dropped,
                                    // so it survives reserialization while hasAlgorithm stays
                                    // false.
                                    if (Algorithm.forNumber(rawValue) == null) {
                                        super.mergeVarintField(1, rawValue);
                                    } else {
                                        bitField0_ |= 0x00000001;
                                        algorithm_ = rawValue;
                                    }
                                    break;
                                }
                                case 18: {
                                    // Key ids accumulate: each field-2 record appends one entry,
                                    // so the field seen three times yields three ids.
                                    if (!((com.google.protobuf.Internal.ProtobufList<com.google.protobuf.ByteString>) keyId_).isModifiable()) {
                                        keyId_ =
                                                com.google.protobuf.GeneratedMessageLite.mutableCopy(keyId_);
                                    }
                                    keyId_.add(input.readBytes());
                                    break;
                                }
                                // When a singular field appears more than once, each occurrence
                                // overwrites the previous value, so the last one in the input
                                // wins.
                                case 26: {
                                    String s = input.readString();
                                    bitField0_ |= 0x00000002;
                                    provider_ = s;
                                    break;
                                }
                                case 34: {
                                    bitField0_ |= 0x00000004;
                                    contentId_ = input.readBytes();
                                    break;
                                }
                                case 42: {
                                    String s = input.readString();
                                    bitField0_ |= 0x00000008;
                                    trackType_ = s;
                                    break;
                                }
                                case 50: {
                                    String s = input.readString();
                                    bitField0_ |= 0x00000010;
                                    policy_ = s;
                                    break;
                                }
                                case 56: {
                                    bitField0_ |= 0x00000020;
                                    cryptoPeriodIndex_ = input.readUInt32();
                                    break;
                                }
                            }
                        } catch (com.google.protobuf.InvalidProtocolBufferException e) {
                            // Parse errors are wrapped in RuntimeException because dynamicMethod
                            // declares no checked exceptions; the partly filled message is
                            // attached to the exception.
                            throw new RuntimeException(e.setUnfinishedMessage(this));
                        } catch (java.io.IOException e) {
                            // Other I/O failures are first turned into
                            // InvalidProtocolBufferException carrying the same message.
                            throw new RuntimeException(
                                    new com.google.protobuf.InvalidProtocolBufferException(
                                            e.getMessage()).setUnfinishedMessage(this));
                        }
                    }
                }
                // MERGE_FROM_STREAM has no return of its own, so after its loop ends control
                // continues into this case and returns the default instance.
                case GET_DEFAULT_INSTANCE: {
                    return DEFAULT_INSTANCE;
                }
                // Creates the parser lazily with double-checked locking: the volatile read skips
                // the lock once the parser exists, and the second read inside the lock keeps two
                // threads from each installing their own.
                case GET_PARSER: {
                    com.google.protobuf.Parser<com.evvivia.hss.utils.WidevineCencHeaderOuterClass.WidevineCencHeader> parser = PARSER;
                    if (parser == null) {
                        synchronized (com.evvivia.hss.utils.WidevineCencHeaderOuterClass.WidevineCencHeader.class) {
                            parser = PARSER;
                            if (parser == null) {
                                parser =
                                        new DefaultInstanceBasedParser(DEFAULT_INSTANCE);
                                PARSER = parser;
                            }
                        }
                    }
                    return parser;
                }
            }
            throw new UnsupportedOperationException();
        }

        /**
         * Volatile so that a parser published by one thread is seen fully built by the others.
         */
        private static volatile com.google.protobuf.Parser<WidevineCencHeader> PARSER;

        private static final WidevineCencHeader DEFAULT_INSTANCE;
        static {
            // Built once at class load and frozen, so it can be shared as the parsing prototype
            // and as the starting state of every builder.
            WidevineCencHeader defaultInstance = new WidevineCencHeader();
            defaultInstance.makeImmutable();
            DEFAULT_INSTANCE = defaultInstance;
        }

        public static WidevineCencHeader getDefaultInstance() {
            return DEFAULT_INSTANCE;
        }

        /**
         * Returns the shared, lazily created parser produced by the GET_PARSER case.
         */
        public static com.google.protobuf.Parser<WidevineCencHeader> parser() {
            return DEFAULT_INSTANCE.getParserForType();
        }
    }
}
