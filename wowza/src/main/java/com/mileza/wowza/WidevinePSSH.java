package com.mileza.wowza;

import com.google.protobuf.AbstractMessageLite;
import com.google.protobuf.AbstractParser;
import com.google.protobuf.ByteString;
import com.google.protobuf.CodedInputStream;
import com.google.protobuf.CodedOutputStream;
import com.google.protobuf.Descriptors;
import com.google.protobuf.ExtensionRegistry;
import com.google.protobuf.ExtensionRegistryLite;
import com.google.protobuf.GeneratedMessage;
import com.google.protobuf.Internal;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.Message;
import com.google.protobuf.MessageOrBuilder;
import com.google.protobuf.Parser;
import com.google.protobuf.ProtocolMessageEnum;
import com.google.protobuf.UnknownFieldSet;

import java.io.InputStream;
import java.io.ObjectStreamException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class WidevinePSSH {

	private WidevinePSSH() {}

	public static void registerAllExtensions(ExtensionRegistry registry) {
	}
	public interface WidevineCencHeaderOrBuilder extends MessageOrBuilder {

		boolean hasAlgorithm();

		WidevineCencHeader.Algorithm getAlgorithm();
		List<ByteString> getKeyIdList();
		int getKeyIdCount();

		ByteString getKeyId(int index);
		boolean hasProvider();

		String getProvider();
		ByteString getProviderBytes();
		boolean hasContentId();
		ByteString getContentId();
		boolean hasTrackType();

		String getTrackType();
		ByteString getTrackTypeBytes();
		boolean hasPolicy();

		String getPolicy();
		ByteString getPolicyBytes();
		boolean hasCryptoPeriodIndex();
		int getCryptoPeriodIndex();
	}

	public static final class WidevineCencHeader extends
			GeneratedMessage implements WidevineCencHeaderOrBuilder {

		private WidevineCencHeader(GeneratedMessage.Builder<?> builder) {
			super(builder);
			this.unknownFields = builder.getUnknownFields();
		}

		private WidevineCencHeader(boolean noInit) {
			this.unknownFields = UnknownFieldSet.getDefaultInstance();
		}

		private static final WidevineCencHeader defaultInstance;
		public static WidevineCencHeader getDefaultInstance() {
			return defaultInstance;
		}

		public WidevineCencHeader getDefaultInstanceForType() {
			return defaultInstance;
		}

		private final UnknownFieldSet unknownFields;
		public final UnknownFieldSet getUnknownFields() {
			return this.unknownFields;
		}

		private WidevineCencHeader(
				CodedInputStream input,
				ExtensionRegistryLite extensionRegistry)
				throws InvalidProtocolBufferException {
			initFields();
			int mutable_bitField0_ = 0;
			UnknownFieldSet.Builder unknownFields =
					UnknownFieldSet.newBuilder();
			try {
				boolean done = false;
				while (!done) {
					int tag = input.readTag();
					switch (tag) {
					case 0:
						done = true;
						break;
					default: {
						if (!parseUnknownField(input, unknownFields,
								extensionRegistry, tag)) {
							done = true;
						}
						break;
					}
					case 8: {
						int rawValue = input.readEnum();
						Algorithm value = Algorithm.valueOf(rawValue);
						if (value == null) {
							unknownFields.mergeVarintField(1, rawValue);
						} else {
							bitField0_ |= 0x00000001;
							algorithm_ = value;
						}
						break;
					}
					case 18: {
						if (!((mutable_bitField0_ & 0x00000002) == 0x00000002)) {
							keyId_ = new ArrayList<ByteString>();
							mutable_bitField0_ |= 0x00000002;
						}
						keyId_.add(input.readBytes());
						break;
					}
					case 26: {
						ByteString bs = input.readBytes();
						bitField0_ |= 0x00000002;
						provider_ = bs;
						break;
					}
					case 34: {
						bitField0_ |= 0x00000004;
						contentId_ = input.readBytes();
						break;
					}
					case 42: {
						ByteString bs = input.readBytes();
						bitField0_ |= 0x00000008;
						trackType_ = bs;
						break;
					}
					case 50: {
						ByteString bs = input.readBytes();
						bitField0_ |= 0x00000010;
						policy_ = bs;
						break;
					}
					case 56: {
						bitField0_ |= 0x00000020;
						cryptoPeriodIndex_ = input.readUInt32();
						break;
					}
					}
				}
			} catch (InvalidProtocolBufferException e) {
				throw e.setUnfinishedMessage(this);
			} catch (java.io.IOException e) {
				throw new InvalidProtocolBufferException(
						e.getMessage()).setUnfinishedMessage(this);
			} finally {
				if (((mutable_bitField0_ & 0x00000002) == 0x00000002)) {
					keyId_ = Collections.unmodifiableList(keyId_);
				}
				this.unknownFields = unknownFields.build();
				makeExtensionsImmutable();
			}
		}
		public static final Descriptors.Descriptor
		getDescriptor() {
			return WidevinePSSH.internal_static_WidevineCencHeader_descriptor;
		}

		protected FieldAccessorTable
		internalGetFieldAccessorTable() {
			return WidevinePSSH.internal_static_WidevineCencHeader_fieldAccessorTable
					.ensureFieldAccessorsInitialized(
							WidevineCencHeader.class, Builder.class);
		}

		public static Parser<WidevineCencHeader> PARSER =
				new AbstractParser<WidevineCencHeader>() {
					public WidevineCencHeader parsePartialFrom(
							CodedInputStream input,
							ExtensionRegistryLite extensionRegistry)
							throws InvalidProtocolBufferException {
						return new WidevineCencHeader(input, extensionRegistry);
					}
				};

		public Parser<WidevineCencHeader> getParserForType() {
			return PARSER;
		}
		public enum Algorithm
				implements ProtocolMessageEnum {
			UNENCRYPTED(0, 0),
			AESCTR(1, 1),
			;

			public static final int UNENCRYPTED_VALUE = 0;
			public static final int AESCTR_VALUE = 1;

			public final int getNumber() { return value; }

			public static Algorithm valueOf(int value) {
				switch (value) {
				case 0: return UNENCRYPTED;
				case 1: return AESCTR;
				default: return null;
				}
			}

			public static Internal.EnumLiteMap<Algorithm>
			internalGetValueMap() {
				return internalValueMap;
			}
			private static Internal.EnumLiteMap<Algorithm>
			internalValueMap =
					new Internal.EnumLiteMap<Algorithm>() {
				public Algorithm findValueByNumber(int number) {
					return Algorithm.valueOf(number);
				}
			};

			public final Descriptors.EnumValueDescriptor
			getValueDescriptor() {
				return getDescriptor().getValues().get(index);
			}
			public final Descriptors.EnumDescriptor
			getDescriptorForType() {
				return getDescriptor();
			}
			public static final Descriptors.EnumDescriptor
			getDescriptor() {
				return WidevineCencHeader.getDescriptor().getEnumTypes().get(0);
			}

			private static final Algorithm[] VALUES = values();

			public static Algorithm valueOf(
					Descriptors.EnumValueDescriptor desc) {
				if (desc.getType() != getDescriptor()) {
					throw new IllegalArgumentException(
							"EnumValueDescriptor is not for this type.");
				}
				return VALUES[desc.getIndex()];
			}

			private final int index;
			private final int value;

			private Algorithm(int index, int value) {
				this.index = index;
				this.value = value;
			}
		}

		private int bitField0_;
		public static final int ALGORITHM_FIELD_NUMBER = 1;
		private Algorithm algorithm_;
		public boolean hasAlgorithm() {
			return ((bitField0_ & 0x00000001) == 0x00000001);
		}
		public Algorithm getAlgorithm() {
			return algorithm_;
		}
		public static final int KEY_ID_FIELD_NUMBER = 2;
		private List<ByteString> keyId_;

		public List<ByteString> getKeyIdList() {
			return keyId_;
		}
		public int getKeyIdCount() {
			return keyId_.size();
		}

		public ByteString getKeyId(int index) {
			return keyId_.get(index);
		}
		public static final int PROVIDER_FIELD_NUMBER = 3;
		private Object provider_;

		public boolean hasProvider() {
			return ((bitField0_ & 0x00000002) == 0x00000002);
		}
		public String getProvider() {
			Object ref = provider_;
			if (ref instanceof String) {
				return (String) ref;
			} else {
				ByteString bs = (ByteString) ref;
				String s = bs.toStringUtf8();
				if (bs.isValidUtf8()) {
					provider_ = s;
				}
				return s;
			}
		}

		public ByteString getProviderBytes() {
			Object ref = provider_;
			if (ref instanceof String) {
				ByteString b = ByteString.copyFromUtf8((String) ref);
				provider_ = b;
				return b;
			} else {
				return (ByteString) ref;
			}
		}
		public static final int CONTENT_ID_FIELD_NUMBER = 4;
		private ByteString contentId_;

		public boolean hasContentId() {
			return ((bitField0_ & 0x00000004) == 0x00000004);
		}

		public ByteString getContentId() {
			return contentId_;
		}
		public static final int TRACK_TYPE_FIELD_NUMBER = 5;
		private Object trackType_;
		public boolean hasTrackType() {
			return ((bitField0_ & 0x00000008) == 0x00000008);
		}

		public String getTrackType() {
			Object ref = trackType_;
			if (ref instanceof String) {
				return (String) ref;
			} else {
				ByteString bs = (ByteString) ref;
				String s = bs.toStringUtf8();
				if (bs.isValidUtf8()) {
					trackType_ = s;
				}
				return s;
			}
		}

		public ByteString getTrackTypeBytes() {
			Object ref = trackType_;
			if (ref instanceof String) {
				ByteString b = ByteString.copyFromUtf8((String) ref);
				trackType_ = b;
				return b;
			} else {
				return (ByteString) ref;
			}
		}
		public static final int POLICY_FIELD_NUMBER = 6;
		private Object policy_;
		public boolean hasPolicy() {
			return ((bitField0_ & 0x00000010) == 0x00000010);
		}

		public String getPolicy() {
			Object ref = policy_;
			if (ref instanceof String) {
				return (String) ref;
			} else {
				ByteString bs = (ByteString) ref;
				String s = bs.toStringUtf8();
				if (bs.isValidUtf8()) {
					policy_ = s;
				}
				return s;
			}
		}

		public ByteString getPolicyBytes() {
			Object ref = policy_;
			if (ref instanceof String) {
				ByteString b = ByteString.copyFromUtf8((String) ref);
				policy_ = b;
				return b;
			} else {
				return (ByteString) ref;
			}
		}
		public static final int CRYPTO_PERIOD_INDEX_FIELD_NUMBER = 7;
		private int cryptoPeriodIndex_;
		public boolean hasCryptoPeriodIndex() {
			return ((bitField0_ & 0x00000020) == 0x00000020);
		}

		public int getCryptoPeriodIndex() {
			return cryptoPeriodIndex_;
		}

		private void initFields() {
			algorithm_ = Algorithm.UNENCRYPTED;
			keyId_ = Collections.emptyList();
			provider_ = "";
			contentId_ = ByteString.EMPTY;
			trackType_ = "";
			policy_ = "";
			cryptoPeriodIndex_ = 0;
		}
		private byte memoizedIsInitialized = -1;
		public final boolean isInitialized() {
			byte isInitialized = memoizedIsInitialized;
			if (isInitialized == 1) return true;
			if (isInitialized == 0) return false;

			memoizedIsInitialized = 1;
			return true;
		}

		public void writeTo(CodedOutputStream output)
				throws java.io.IOException {
			getSerializedSize();
			if (((bitField0_ & 0x00000001) == 0x00000001)) {
				output.writeEnum(1, algorithm_.getNumber());
			}
			for (int i = 0; i < keyId_.size(); i++) {
				output.writeBytes(2, keyId_.get(i));
			}
			if (((bitField0_ & 0x00000002) == 0x00000002)) {
				output.writeBytes(3, getProviderBytes());
			}
			if (((bitField0_ & 0x00000004) == 0x00000004)) {
				output.writeBytes(4, contentId_);
			}
			if (((bitField0_ & 0x00000008) == 0x00000008)) {
				output.writeBytes(5, getTrackTypeBytes());
			}
			if (((bitField0_ & 0x00000010) == 0x00000010)) {
				output.writeBytes(6, getPolicyBytes());
			}
			if (((bitField0_ & 0x00000020) == 0x00000020)) {
				output.writeUInt32(7, cryptoPeriodIndex_);
			}
			getUnknownFields().writeTo(output);
		}

		private int memoizedSerializedSize = -1;
		public int getSerializedSize() {
			int size = memoizedSerializedSize;
			if (size != -1) return size;

			size = 0;
			if (((bitField0_ & 0x00000001) == 0x00000001)) {
				size += CodedOutputStream
						.computeEnumSize(1, algorithm_.getNumber());
			}
			{
				int dataSize = 0;
				for (int i = 0; i < keyId_.size(); i++) {
					dataSize += CodedOutputStream
							.computeBytesSizeNoTag(keyId_.get(i));
				}
				size += dataSize;
				size += 1 * getKeyIdList().size();
			}
			if (((bitField0_ & 0x00000002) == 0x00000002)) {
				size += CodedOutputStream
						.computeBytesSize(3, getProviderBytes());
			}
			if (((bitField0_ & 0x00000004) == 0x00000004)) {
				size += CodedOutputStream
						.computeBytesSize(4, contentId_);
			}
			if (((bitField0_ & 0x00000008) == 0x00000008)) {
				size += CodedOutputStream
						.computeBytesSize(5, getTrackTypeBytes());
			}
			if (((bitField0_ & 0x00000010) == 0x00000010)) {
				size += CodedOutputStream
						.computeBytesSize(6, getPolicyBytes());
			}
			if (((bitField0_ & 0x00000020) == 0x00000020)) {
				size += CodedOutputStream
						.computeUInt32Size(7, cryptoPeriodIndex_);
			}
			size += getUnknownFields().getSerializedSize();
			memoizedSerializedSize = size;
			return size;
		}

		private static final long serialVersionUID = 0L;
		@Override
		protected Object writeReplace()
				throws ObjectStreamException {
			return super.writeReplace();
		}

		public static WidevineCencHeader parseFrom(
				ByteString data)
				throws InvalidProtocolBufferException {
			return PARSER.parseFrom(data);
		}
		public static WidevineCencHeader parseFrom(
				ByteString data,
				ExtensionRegistryLite extensionRegistry)
				throws InvalidProtocolBufferException {
			return PARSER.parseFrom(data, extensionRegistry);
		}
		public static WidevineCencHeader parseFrom(byte[] data)
				throws InvalidProtocolBufferException {
			return PARSER.parseFrom(data);
		}
		public static WidevineCencHeader parseFrom(
				byte[] data,
				ExtensionRegistryLite extensionRegistry)
				throws InvalidProtocolBufferException {
			return PARSER.parseFrom(data, extensionRegistry);
		}
		public static WidevineCencHeader parseFrom(InputStream input)
				throws java.io.IOException {
			return PARSER.parseFrom(input);
		}
		public static WidevineCencHeader parseFrom(
				InputStream input,
				ExtensionRegistryLite extensionRegistry)
				throws java.io.IOException {
			return PARSER.parseFrom(input, extensionRegistry);
		}
		public static WidevineCencHeader parseDelimitedFrom(InputStream input)
				throws java.io.IOException {
			return PARSER.parseDelimitedFrom(input);
		}
		public static WidevineCencHeader parseDelimitedFrom(
				InputStream input,
				ExtensionRegistryLite extensionRegistry)
				throws java.io.IOException {
			return PARSER.parseDelimitedFrom(input, extensionRegistry);
		}
		public static WidevineCencHeader parseFrom(
				CodedInputStream input)
				throws java.io.IOException {
			return PARSER.parseFrom(input);
		}
		public static WidevineCencHeader parseFrom(
				CodedInputStream input,
				ExtensionRegistryLite extensionRegistry)
				throws java.io.IOException {
			return PARSER.parseFrom(input, extensionRegistry);
		}

		public static Builder newBuilder() { return Builder.create(); }
		public Builder newBuilderForType() { return newBuilder(); }
		public static Builder newBuilder(WidevineCencHeader prototype) {
			return newBuilder().mergeFrom(prototype);
		}
		public Builder toBuilder() { return newBuilder(this); }

		@Override
		protected Builder newBuilderForType(
				BuilderParent parent) {
			Builder builder = new Builder(parent);
			return builder;
		}

		public static final class Builder extends
				GeneratedMessage.Builder<Builder>
				implements WidevineCencHeaderOrBuilder {
			public static final Descriptors.Descriptor
			getDescriptor() {
				return WidevinePSSH.internal_static_WidevineCencHeader_descriptor;
			}

			protected FieldAccessorTable
			internalGetFieldAccessorTable() {
				return WidevinePSSH.internal_static_WidevineCencHeader_fieldAccessorTable
						.ensureFieldAccessorsInitialized(
								WidevineCencHeader.class, Builder.class);
			}

			private Builder() {
				maybeForceBuilderInitialization();
			}

			private Builder(
					BuilderParent parent) {
				super(parent);
				maybeForceBuilderInitialization();
			}
			private void maybeForceBuilderInitialization() {
				if (WidevineCencHeader.alwaysUseFieldBuilders) {
				}
			}
			private static Builder create() {
				return new Builder();
			}

			public Builder clear() {
				super.clear();
				algorithm_ = Algorithm.UNENCRYPTED;
				bitField0_ = (bitField0_ & ~0x00000001);
				keyId_ = Collections.emptyList();
				bitField0_ = (bitField0_ & ~0x00000002);
				provider_ = "";
				bitField0_ = (bitField0_ & ~0x00000004);
				contentId_ = ByteString.EMPTY;
				bitField0_ = (bitField0_ & ~0x00000008);
				trackType_ = "";
				bitField0_ = (bitField0_ & ~0x00000010);
				policy_ = "";
				bitField0_ = (bitField0_ & ~0x00000020);
				cryptoPeriodIndex_ = 0;
				bitField0_ = (bitField0_ & ~0x00000040);
				return this;
			}

			public Builder clone() {
				return create().mergeFrom(buildPartial());
			}

			public Descriptors.Descriptor
			getDescriptorForType() {
				return WidevinePSSH.internal_static_WidevineCencHeader_descriptor;
			}

			public WidevineCencHeader getDefaultInstanceForType() {
				return WidevineCencHeader.getDefaultInstance();
			}

			public WidevineCencHeader build() {
				WidevineCencHeader result = buildPartial();
				if (!result.isInitialized()) {
					throw newUninitializedMessageException(result);
				}
				return result;
			}

			public WidevineCencHeader buildPartial() {
				WidevineCencHeader result = new WidevineCencHeader(this);
				int from_bitField0_ = bitField0_;
				int to_bitField0_ = 0;
				if (((from_bitField0_ & 0x00000001) == 0x00000001)) {
					to_bitField0_ |= 0x00000001;
				}
				result.algorithm_ = algorithm_;
				if (((bitField0_ & 0x00000002) == 0x00000002)) {
					keyId_ = Collections.unmodifiableList(keyId_);
					bitField0_ = (bitField0_ & ~0x00000002);
				}
				result.keyId_ = keyId_;
				if (((from_bitField0_ & 0x00000004) == 0x00000004)) {
					to_bitField0_ |= 0x00000002;
				}
				result.provider_ = provider_;
				if (((from_bitField0_ & 0x00000008) == 0x00000008)) {
					to_bitField0_ |= 0x00000004;
				}
				result.contentId_ = contentId_;
				if (((from_bitField0_ & 0x00000010) == 0x00000010)) {
					to_bitField0_ |= 0x00000008;
				}
				result.trackType_ = trackType_;
				if (((from_bitField0_ & 0x00000020) == 0x00000020)) {
					to_bitField0_ |= 0x00000010;
				}
				result.policy_ = policy_;
				if (((from_bitField0_ & 0x00000040) == 0x00000040)) {
					to_bitField0_ |= 0x00000020;
				}
				result.cryptoPeriodIndex_ = cryptoPeriodIndex_;
				result.bitField0_ = to_bitField0_;
				onBuilt();
				return result;
			}

			public Builder mergeFrom(Message other) {
				if (other instanceof WidevineCencHeader) {
					return mergeFrom((WidevineCencHeader)other);
				} else {
					super.mergeFrom(other);
					return this;
				}
			}

			public Builder mergeFrom(WidevineCencHeader other) {
				if (other == WidevineCencHeader.getDefaultInstance()) return this;
				if (other.hasAlgorithm()) {
					setAlgorithm(other.getAlgorithm());
				}
				if (!other.keyId_.isEmpty()) {
					if (keyId_.isEmpty()) {
						keyId_ = other.keyId_;
						bitField0_ = (bitField0_ & ~0x00000002);
					} else {
						ensureKeyIdIsMutable();
						keyId_.addAll(other.keyId_);
					}
					onChanged();
				}
				if (other.hasProvider()) {
					bitField0_ |= 0x00000004;
					provider_ = other.provider_;
					onChanged();
				}
				if (other.hasContentId()) {
					setContentId(other.getContentId());
				}
				if (other.hasTrackType()) {
					bitField0_ |= 0x00000010;
					trackType_ = other.trackType_;
					onChanged();
				}
				if (other.hasPolicy()) {
					bitField0_ |= 0x00000020;
					policy_ = other.policy_;
					onChanged();
				}
				if (other.hasCryptoPeriodIndex()) {
					setCryptoPeriodIndex(other.getCryptoPeriodIndex());
				}
				this.mergeUnknownFields(other.getUnknownFields());
				return this;
			}

			public final boolean isInitialized() {
				return true;
			}

			public Builder mergeFrom(
					CodedInputStream input,
					ExtensionRegistryLite extensionRegistry)
					throws java.io.IOException {
				WidevineCencHeader parsedMessage = null;
				try {
					parsedMessage = PARSER.parsePartialFrom(input, extensionRegistry);
				} catch (InvalidProtocolBufferException e) {
					parsedMessage = (WidevineCencHeader) e.getUnfinishedMessage();
					throw e;
				} finally {
					if (parsedMessage != null) {
						mergeFrom(parsedMessage);
					}
				}
				return this;
			}
			private int bitField0_;

			private Algorithm algorithm_ = Algorithm.UNENCRYPTED;
			public boolean hasAlgorithm() {
				return ((bitField0_ & 0x00000001) == 0x00000001);
			}

			public Algorithm getAlgorithm() {
				return algorithm_;
			}
			public Builder setAlgorithm(Algorithm value) {
				if (value == null) {
					throw new NullPointerException();
				}
				bitField0_ |= 0x00000001;
				algorithm_ = value;
				onChanged();
				return this;
			}
			public Builder clearAlgorithm() {
				bitField0_ = (bitField0_ & ~0x00000001);
				algorithm_ = Algorithm.UNENCRYPTED;
				onChanged();
				return this;
			}

			private List<ByteString> keyId_ = Collections.emptyList();
			private void ensureKeyIdIsMutable() {
				if (!((bitField0_ & 0x00000002) == 0x00000002)) {
					keyId_ = new ArrayList<ByteString>(keyId_);
					bitField0_ |= 0x00000002;
				}
			}

			public List<ByteString> getKeyIdList() {
				return Collections.unmodifiableList(keyId_);
			}
			public int getKeyIdCount() {
				return keyId_.size();
			}

			public ByteString getKeyId(int index) {
				return keyId_.get(index);
			}
			public Builder setKeyId(int index, ByteString value) {
				if (value == null) {
					throw new NullPointerException();
				}
				ensureKeyIdIsMutable();
				keyId_.set(index, value);
				onChanged();
				return this;
			}
			public Builder addKeyId(ByteString value) {
				if (value == null) {
					throw new NullPointerException();
				}
				ensureKeyIdIsMutable();
				keyId_.add(value);
				onChanged();
				return this;
			}
			public Builder addAllKeyId(
					Iterable<? extends ByteString> values) {
				ensureKeyIdIsMutable();
				AbstractMessageLite.Builder.addAll(values, keyId_);
				onChanged();
				return this;
			}
			public Builder clearKeyId() {
				keyId_ = Collections.emptyList();
				bitField0_ = (bitField0_ & ~0x00000002);
				onChanged();
				return this;
			}

			private Object provider_ = "";

			public boolean hasProvider() {
				return ((bitField0_ & 0x00000004) == 0x00000004);
			}
			public String getProvider() {
				Object ref = provider_;
				if (!(ref instanceof String)) {
					ByteString bs = (ByteString) ref;
					String s = bs.toStringUtf8();
					if (bs.isValidUtf8()) {
						provider_ = s;
					}
					return s;
				} else {
					return (String) ref;
				}
			}

			public ByteString getProviderBytes() {
				Object ref = provider_;
				if (ref instanceof String) {
					ByteString b =
							ByteString.copyFromUtf8((String) ref);
					provider_ = b;
					return b;
				} else {
					return (ByteString) ref;
				}
			}
			public Builder setProvider(
					String value) {
				if (value == null) {
					throw new NullPointerException();
				}
				bitField0_ |= 0x00000004;
				provider_ = value;
				onChanged();
				return this;
			}
			public Builder clearProvider() {
				bitField0_ = (bitField0_ & ~0x00000004);
				provider_ = getDefaultInstance().getProvider();
				onChanged();
				return this;
			}
			public Builder setProviderBytes(
					ByteString value) {
				if (value == null) {
					throw new NullPointerException();
				}
				bitField0_ |= 0x00000004;
				provider_ = value;
				onChanged();
				return this;
			}

			private ByteString contentId_ = ByteString.EMPTY;
			public boolean hasContentId() {
				return ((bitField0_ & 0x00000008) == 0x00000008);
			}

			public ByteString getContentId() {
				return contentId_;
			}
			public Builder setContentId(ByteString value) {
				if (value == null) {
					throw new NullPointerException();
				}
				bitField0_ |= 0x00000008;
				contentId_ = value;
				onChanged();
				return this;
			}
			public Builder clearContentId() {
				bitField0_ = (bitField0_ & ~0x00000008);
				contentId_ = getDefaultInstance().getContentId();
				onChanged();
				return this;
			}

			private Object trackType_ = "";
			public boolean hasTrackType() {
				return ((bitField0_ & 0x00000010) == 0x00000010);
			}

			public String getTrackType() {
				Object ref = trackType_;
				if (!(ref instanceof String)) {
					ByteString bs = (ByteString) ref;
					String s = bs.toStringUtf8();
					if (bs.isValidUtf8()) {
						trackType_ = s;
					}
					return s;
				} else {
					return (String) ref;
				}
			}

			public ByteString getTrackTypeBytes() {
				Object ref = trackType_;
				if (ref instanceof String) {
					ByteString b =
							ByteString.copyFromUtf8((String) ref);
					trackType_ = b;
					return b;
				} else {
					return (ByteString) ref;
				}
			}
			public Builder setTrackType(
					String value) {
				if (value == null) {
					throw new NullPointerException();
				}
				bitField0_ |= 0x00000010;
				trackType_ = value;
				onChanged();
				return this;
			}
			public Builder clearTrackType() {
				bitField0_ = (bitField0_ & ~0x00000010);
				trackType_ = getDefaultInstance().getTrackType();
				onChanged();
				return this;
			}
			public Builder setTrackTypeBytes(
					ByteString value) {
				if (value == null) {
					throw new NullPointerException();
				}
				bitField0_ |= 0x00000010;
				trackType_ = value;
				onChanged();
				return this;
			}

			private Object policy_ = "";
			public boolean hasPolicy() {
				return ((bitField0_ & 0x00000020) == 0x00000020);
			}

			public String getPolicy() {
				Object ref = policy_;
				if (!(ref instanceof String)) {
					ByteString bs = (ByteString) ref;
					String s = bs.toStringUtf8();
					if (bs.isValidUtf8()) {
						policy_ = s;
					}
					return s;
				} else {
					return (String) ref;
				}
			}

			public ByteString getPolicyBytes() {
				Object ref = policy_;
				if (ref instanceof String) {
					ByteString b =
							ByteString.copyFromUtf8((String) ref);
					policy_ = b;
					return b;
				} else {
					return (ByteString) ref;
				}
			}
			public Builder setPolicy(
					String value) {
				if (value == null) {
					throw new NullPointerException();
				}
				bitField0_ |= 0x00000020;
				policy_ = value;
				onChanged();
				return this;
			}
			public Builder clearPolicy() {
				bitField0_ = (bitField0_ & ~0x00000020);
				policy_ = getDefaultInstance().getPolicy();
				onChanged();
				return this;
			}
			public Builder setPolicyBytes(
					ByteString value) {
				if (value == null) {
					throw new NullPointerException();
				}
				bitField0_ |= 0x00000020;
				policy_ = value;
				onChanged();
				return this;
			}

			private int cryptoPeriodIndex_;
			public boolean hasCryptoPeriodIndex() {
				return ((bitField0_ & 0x00000040) == 0x00000040);
			}

			public int getCryptoPeriodIndex() {
				return cryptoPeriodIndex_;
			}
			public Builder setCryptoPeriodIndex(int value) {
				bitField0_ |= 0x00000040;
				cryptoPeriodIndex_ = value;
				onChanged();
				return this;
			}
			public Builder clearCryptoPeriodIndex() {
				bitField0_ = (bitField0_ & ~0x00000040);
				cryptoPeriodIndex_ = 0;
				onChanged();
				return this;
			}

		}

		static {
			defaultInstance = new WidevineCencHeader(true);
			defaultInstance.initFields();
		}
	}

	private static final Descriptors.Descriptor
	internal_static_WidevineCencHeader_descriptor;
	private static
	GeneratedMessage.FieldAccessorTable
	internal_static_WidevineCencHeader_fieldAccessorTable;

	public static Descriptors.FileDescriptor
	getDescriptor() {
		return descriptor;
	}
	private static Descriptors.FileDescriptor
	descriptor;
	static {
		String[] descriptorData = {
				"\n\u0013widevine_pssh.proto\"\u00e7\u0001\n\u0012WidevineCencHeader\u00120\n\talgorithm\u0018\u0001 \u0001(\u000e2\u001d.WidevineCencHeader.Algorithm\u0012\u000e\n\u0006key_id\u0018\u0002 \u0003(\f\u0012\u0010\n\bprovider\u0018\u0003 \u0001(\t\u0012\u0012\n\ncontent_id\u0018\u0004 \u0001(\f\u0012\u0012\n\ntrack_type\u0018\u0005 \u0001(\t\u0012\u000e\n\u0006policy\u0018\u0006 \u0001(\t\u0012\u001b\n\u0013crypto_period_index\u0018\u0007 \u0001(\r\"(\n\tAlgorithm\u0012\u000f\n\u000bUNENCRYPTED\u0010\0\u0012\n\n\u0006AESCTR\u0010\u0001B!\n\u0011"
		};
		Descriptors.FileDescriptor.InternalDescriptorAssigner assigner =
				new Descriptors.FileDescriptor.InternalDescriptorAssigner() {
			public ExtensionRegistry assignDescriptors(
					Descriptors.FileDescriptor root) {
				descriptor = root;
				return null;
			}
		};
		Descriptors.FileDescriptor
		.internalBuildGeneratedFileFrom(descriptorData,
				new Descriptors.FileDescriptor[] {
				}, assigner);
		internal_static_WidevineCencHeader_descriptor =
				getDescriptor().getMessageTypes().get(0);
		internal_static_WidevineCencHeader_fieldAccessorTable = new
				GeneratedMessage.FieldAccessorTable(
						internal_static_WidevineCencHeader_descriptor,
						new String[] { "Algorithm", "KeyId", "Provider", "ContentId", "TrackType", "Policy", "CryptoPeriodIndex", });
	}
}
