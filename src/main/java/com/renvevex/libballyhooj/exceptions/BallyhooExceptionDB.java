/*
 * Maps integer error codes to Android string resource ids, and sorts any Throwable by the code a
 * BallyhooException carries. Each constant pairs a code with a description id. lookupEnum scans
 * values() in declaration order and falls back to GENERIC_EXCEPTION, so lookup yields a resource
 * id for any code. The is...Exception predicates all go through matchesAnyException, which returns
 * false for anything that is not a BallyhooException. getErrorCode and getDescription return -1
 * for any other Throwable.
 */
package com.renvevex.libballyhooj.exceptions;

import com.renvevex.libballyhooj.R;

import java8.util.Optional;
import java8.util.stream.RefStreams;
import java8.util.stream.Stream;

public enum BallyhooExceptionDB
{
	/**
	 * Takes its code from BallyhooException.ERROR_CODE_GENERIC_EXCEPTION (100), so the default
	 * code ExceptionMarshaller.dump writes resolves to this constant.
	 */
	GENERIC_EXCEPTION( BallyhooException.ERROR_CODE_GENERIC_EXCEPTION, R.string.GENERIC_EXCEPTION_100 ),
	TIMEOUT_EXCEPTION( 101, R.string.TIMEOUT_EXCEPTION_101 ),

	AUTHENTICATION_EXCEPTION( 200, R.string.AUTHENTICATION_EXCEPTION_200 ),
	AUTHENTICATION_FAILED( 201, R.string.AUTHENTICATION_FAILED_201 ),
	PERMISSION_DENIED( 202, R.string.PERMISSION_DENIED_202 ),
	SESSION_EXCEPTION( 300, R.string.SESSION_EXCEPTION_300 ),
	INVALID_SESSION( 301, R.string.INVALID_SESSION_301 ),
	INVALID_STATE_CHANGE( 302, R.string.INVALID_STATE_CHANGE_302 ),
	SESSION_USER_EXCEEDED( 303, R.string.SESSION_USER_EXCEEDED_303 ),
	INVALID_SCHEMA( 307, R.string.INVALID_SCHEMA_307 ),
	METHOD_EXCEPTION( 400, R.string.METHOD_EXCEPTION_400 ),
	INVALID_METHOD( 401, R.string.INVALID_METHOD_401 ),
	INVALID_METHOD_PARAMETER( 402, R.string.INVALID_METHOD_PARAMETER_402 ),
	ALREADY_CONFIRMED( 1000, R.string.ALREADY_CONFIRMED_1000 ),
	EMAIL_TAKEN( 1001, R.string.EMAIL_TAKEN_1001 ),
	EXISTING_CONTACT( 1002, R.string.EXISTING_CONTACT_1002 ),
	EXPIRED_TOKEN( 1003, R.string.EXPIRED_TOKEN_1003 ),
	IMAGE_SIZE_OVER_LIMIT( 1004, R.string.IMAGE_SIZE_OVER_LIMIT_1004 ),
	INVALID_EMAIL( 1005, R.string.INVALID_EMAIL_1005 ),
	INVALID_IMAGE( 1006, R.string.INVALID_IMAGE_1006 ),
	INVALID_NAME( 1007, R.string.INVALID_NAME_1007 ),
	INVALID_PASSWORD( 1008, R.string.INVALID_PASSWORD_1008 ),
	INVALID_SEARCH_TERM( 1009, R.string.INVALID_SEARCH_TERM_1009 ),
	INVALID_STATUS( 1010, R.string.INVALID_STATUS_1010 ),
	INVALID_USERNAME( 1011, R.string.INVALID_USERNAME_1011 ),
	UNKNOWN_EMAIL( 1012, R.string.UNKNOWN_EMAIL_1012 ),
	UNKNOWN_CONTACT_REQUEST( 1013, R.string.UNKNOWN_CONTACT_REQUEST_1013 ),
	UNKNOWN_PUSH_ID( 1014, R.string.UNKNOWN_PUSH_ID_1014 ),
	UNKNOWN_REGISTRATION( 1015, R.string.UNKNOWN_REGISTRATION_1015 ),
	USERNAME_TAKEN( 1016, R.string.USERNAME_TAKEN_1016 ),
	INVALID_TAG( 1017, R.string.INVALID_TAG_1017 ),
	EXISTING_CONTACT_REQUEST( 1031, R.string.EXISTING_CONTACT_REQUEST_1031 ),
	CONTACT_REQUEST_DIRECTION( 1032, R.string.CONTACT_REQUEST_DIRECTION_1032 ),
	CONTACT_REQUEST_ACTION( 1033, R.string.CONTACT_REQUEST_ACTION_1033 ),
	INVALID_PIN( 1034, R.string.INVALID_PIN_1034 ),
	UNKNOWN_CONTACT( 1040, R.string.UNKNOWN_CONTACT_1040 ),
	ACCOUNT_DEACTIVATED( 1041, R.string.ACCOUNT_DEACTIVATED_1041 ),
	INVALID_TOKEN( 1042, R.string.INVALID_TOKEN_1042 ),
	DATA_UNAVAILABLE( 1043, R.string.DATA_UNAVAILABLE_1043 ),
	ACCOUNT_UNCONFIRMED( 1044, R.string.ACCOUNT_UNCONFIRMED_1044 ),
	INVALID_E164_NUMBER( 1048, R.string.INVALID_E164_NUMBER_1048 ),
	INVALID_MOBILE_NUMBER( 1049, R.string.INVALID_MOBILE_NUMBER_1049 ),
	BLACKLISTED_MOBILE_NUMBER( 1050, R.string.BLACKLISTED_MOBILE_NUMBER_1050 ),
	LINK_EXPIRED( 1051, R.string.LINK_EXPIRED_1051 ),
	USER_NOT_REACHABLE( 1052, R.string.USER_NOT_REACHABLE_1052 ),
	CALL_BUSY( 1053, R.string.CALL_BUSY_1053 ),
	USER_NOT_AVAILABLE( 1054, R.string.USER_NOT_AVAILABLE_1054 ),
	LINK_CALL_ENDED( 1090, R.string.LINK_CALL_ENDED_1090 );

	/**
	 * Unboxes its argument. In matchesAnyException it receives a matched constant's code, and
	 * every code declared here is above zero, so any match yields true.
	 */
	private static Boolean isPositive( final Integer count )
	{
		return count > 0;
	}
	
	private static boolean matchesCode( final int errorCode, final BallyhooExceptionDB type )
	{
		return type.getCode() == errorCode;
	}
	
	private static boolean matchesException( final BallyhooException e, final BallyhooExceptionDB type )
	{
		return type.getCode() == e.getErrorCode();
	}
	
	/**
	 * True only when t is a BallyhooException and one of the given constants has the same code.
	 * Example: an exception with code 1053 checked against CALL_BUSY gives true; the same
	 * exception checked against EMAIL_TAKEN finds nothing and falls through to Boolean.FALSE.
	 */
	private static boolean matchesAnyException( Throwable t, final BallyhooExceptionDB... types )
	{
		if ( !isBallyhooException( t ) )
		{
			return false;
		}
		
		final BallyhooException ex = (BallyhooException) t;
		// A null array is treated as an empty stream
		final Stream<BallyhooExceptionDB> candidates = Optional.ofNullable( types )
				.map( RefStreams::of )
				.orElse( RefStreams.empty() );
		// findAny is enough because every constant that matches shares the exception's code, so it
		// does not matter which one is found.
		final Boolean result = candidates
				.filter( type -> matchesException( ex, type ) )
				.findAny()
				.map( BallyhooExceptionDB::getCode )
				.map( BallyhooExceptionDB::isPositive )
				.orElse( Boolean.FALSE );
		
		return result;
	}

	/**
	 * Example: code 1053 gives CALL_BUSY's description id. Code 9999 is not in the table, so it
	 * gives GENERIC_EXCEPTION's id. A non-Ballyhoo Throwable gives -1.
	 */
	public static int getDescription( final Throwable t )
	{
		if ( !isBallyhooException( t ) )
		{
			return -1;
		}

		return lookup( ( (BallyhooException) t ).getErrorCode() );
	}

	/**
	 * Returns the raw code even when no constant declares it. The table is not consulted here.
	 */
	public static int getErrorCode( final Throwable t )
	{
		if ( !isBallyhooException( t ) )
		{
			return -1;
		}

		return ( (BallyhooException) t ).getErrorCode();
	}
	
	public static boolean isAccountDeactivatedException( Throwable t )
	{
		return matchesAnyException( t, ACCOUNT_DEACTIVATED );
	}

	public static boolean isAccountUnconfirmedException( Throwable t )
	{
		return matchesAnyException( t, ACCOUNT_UNCONFIRMED );
	}
	
	public static boolean isAuthFailedException( Throwable t )
	{
		return matchesAnyException( t, AUTHENTICATION_FAILED );
	}

	public static boolean isAuthTokenExpiredException( Throwable t )
	{
		return matchesAnyException( t, EXPIRED_TOKEN );
	}

	public static boolean isBallyhooException( final Throwable t )
	{
		return (t instanceof BallyhooException);
	}
	
	public static boolean isCallBusyException( Throwable t )
	{
		return matchesAnyException( t, CALL_BUSY );
	}
	
	public static boolean isEmailTakenException( Throwable t )
	{
		return matchesAnyException( t, EMAIL_TAKEN );
	}
	
	public static boolean isInvalidEmailException( Throwable t )
	{
		return matchesAnyException( t, INVALID_EMAIL );
	}

	public static boolean isInvalidMobileNumberException( Throwable t )
	{
		return matchesAnyException( t, INVALID_MOBILE_NUMBER );
	}

	public static boolean isInvalidNameException( Throwable t )
	{
		return matchesAnyException( t, INVALID_NAME );
	}
	
	public static boolean isInvalidPasswordException( Throwable t )
	{
		return matchesAnyException( t, INVALID_PASSWORD );
	}

	public static boolean isLinkCallEndedException( Throwable t )
	{
		return matchesAnyException( t, LINK_CALL_ENDED );
	}
	
	public static boolean isPermissionDeniedException( Throwable t )
	{
		return matchesAnyException( t, PERMISSION_DENIED );
	}
	
	public static boolean isSchemaInvalidException( Throwable t )
	{
		return matchesAnyException( t, INVALID_SCHEMA );
	}
	
	public static boolean isSessionUserExceededException( Throwable t )
	{
		return matchesAnyException( t, SESSION_USER_EXCEEDED );
	}
	
	public static boolean isUnknownContactException( Throwable t )
	{
		return matchesAnyException( t, UNKNOWN_CONTACT );
	}

	public static boolean isUserNotAvailableException( Throwable t )
	{
		return matchesAnyException( t, USER_NOT_AVAILABLE );
	}
	
	/**
	 * A deactivated account (1041) also counts as unreachable, so callers that check reachability
	 * handle both codes.
	 */
	public static boolean isUserNotReachableException( Throwable t )
	{
		return matchesAnyException( t, USER_NOT_REACHABLE ) || matchesAnyException( t, ACCOUNT_DEACTIVATED );
	}
	
	public static int lookup( final int errorCode )
	{
		return lookupEnum( errorCode ).getDescription();
	}
	
	/**
	 * A linear scan over every constant. All declared codes are distinct, so the first match is
	 * the only match. Example: 1052 gives USER_NOT_REACHABLE; 5 gives GENERIC_EXCEPTION.
	 */
	public static BallyhooExceptionDB lookupEnum( final int errorCode )
	{
		return RefStreams.of( BallyhooExceptionDB.values() )
				.filter( type -> matchesCode( errorCode, type ) )
				.findFirst()
				.orElse( GENERIC_EXCEPTION );
	}

	/**
	 * code is compared against BallyhooException.getErrorCode(); description is the string
	 * resource id paired with it.
	 */
	private final int code, description;

	private BallyhooExceptionDB(int errorCode, int descriptionId )
	{
		this.code = errorCode;
		this.description = descriptionId;
	}

	public int getCode()
	{
		return code;
	}

	public int getDescription()
	{
		return description;
	}
}
